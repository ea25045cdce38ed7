package nxm.sys.test;

/**
 * Echo2err is the same as the echo command, but it sends output to System.err rather than System.out.
 */
public class echo2err {

    private echo2err() { }

    public static void main(String[] args) {
        StringBuilder sb = new StringBuilder(64);
        boolean isFirst = true;
        for (String str : args) {
            // Spaces go only between arguments. With no arguments an empty line is printed.
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(' ');
            }
            sb.append(str);
        }
        System.err.println(sb.toString());
    }
}
