/*
 * Recovers a method's source parameter names by parsing its class file with BCEL and reading the
 * local variable table, which exists only when debug info was compiled in. The class file is
 * loaded as a resource through the owning class's loader, and the matching BCEL method is found
 * from the reflected one.
 */
package nxm.sys.inc;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.LocalVariable;
import org.apache.bcel.classfile.LocalVariableTable;

interface KeyValuePairSwapBCEL{
  @InternalUseOnly static String[] getParamNames(final Class<?> cls, final Method method, final String name,
      final String jar)
      throws ReflectiveOperationException{
    try{
      final int paramCount = method.getParameterCount();
      final InputStream input = cls.getClassLoader()
          .getResourceAsStream(jar);
      final ClassParser parser = new ClassParser(input, name);
      final JavaClass javaClass = parser.parse();
      final org.apache.bcel.classfile.Method javaMethod = javaClass.getMethod(method);
      final LocalVariableTable vars = javaMethod.getLocalVariableTable();
      if(vars == null){
        throw new AssertionError("Class was not build with -g flag: " + cls.getName());
      }
      final String[] names = new String[paramCount];
      int index = 0;
      // Slot 0 holds this in instance methods, so their parameters start at slot 1.
      int var = Modifier.isStatic(method.getModifiers()) ? 0 : 1; // If method is not static, skip the "this" local variable
      while(index < paramCount){
        // A null lookup means no variable starts in this slot at offset 0, such as the second slot
        // of a long or double, so the slot is skipped without advancing index.
        final LocalVariable localVar = vars.getLocalVariable(var, 0);
        if(localVar != null){
          names[index++] = localVar.getName();
        }
        var++;
      }
      return names;
    }catch(final Exception ex){
      // The AssertionError for a missing table is an Error, not an Exception, so it escapes this
      // catch unwrapped.
      throw new AssertionError("Unable to read: " + name, ex);
    }
  }
}
