/*
 * Divides one input vector by another, element by element, writing into a third array, with the
 * same kernels written for double, float and int data. The mode code picks the element layout of
 * the dividend A, the divisor B and the result C: plain reals, complex values stored as
 * interleaved real/imaginary pairs, or three-component groups. validate accepts seven modes and
 * process dispatches on the same seven, passing in[0] as A, in[1] as B and in[2] as C. In every
 * kernel an operand whose array holds exactly one element is reused for all n outputs, and the
 * length checks on B come before those on A.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 ** The <b>DIVIDE</b> core operator divides one vector by another.
 ** This operator has <i>two</i> data inputs and <i>one</i> data output.
 **
 ** <p>Complex values are stored with their real and imaginary components
 ** interleaved.
 */
public final class Divide extends Operator implements Constants
{

   /**
    * Each constructor hands its flags and scale unchanged to the Operator constructor of the same
    * shape.
    */
   public Divide() { }

   public Divide(int flags) { super(flags); }

   public Divide(double scale) { super(scale); }

   public Divide(int flags, double scale) { super(flags, scale); }

   /**
    * The element count is accepted unchanged for each of the seven modes that process handles and
    * -1 is returned for any other, so a caller can reject a layout before any data is touched.
    */
   public final int validate(char type, int n, int mode)
   {
      switch (mode) {
        case SSS:
        case CSC:
        case SCC:
        case CCC:
        case CGC:
        case VSV:
        case GCC:
             return n;
        default:
             return -1;
      }
   }

   /**
    * in[0] is the dividend, in[1] the divisor and in[2] the output array, which the kernel fills
    * directly. The method returns n after the kernel runs, or -1 with nothing written when the
    * mode is not one of the seven cases.
    */
   public final int process(double in[][], int n, int mode)
   {
      switch (mode) {
        case SSS: SSS(in[0],in[1],in[2],n); break;
        case CSC: CSC(in[0],in[1],in[2],n); break;
        case SCC: SCC(in[0],in[1],in[2],n); break;
        case CCC: CCC(in[0],in[1],in[2],n); break;
        case CGC: CGC(in[0],in[1],in[2],n); break;
        case VSV: VSV(in[0],in[1],in[2],n); break;
        case GCC: GCC(in[0],in[1],in[2],n); break;
        default: return -1;
      }
      return n;
   }

   /**
    * Dispatches exactly as the three-argument form, to the same kernels with the same arrays.
    */
   public final int process(double in[][], int n, int mode, double sf)
   {
      switch (mode) {
        case SSS: SSS(in[0],in[1],in[2],n); break;
        case CSC: CSC(in[0],in[1],in[2],n); break;
        case SCC: SCC(in[0],in[1],in[2],n); break;
        case CCC: CCC(in[0],in[1],in[2],n); break;
        case CGC: CGC(in[0],in[1],in[2],n); break;
        case VSV: VSV(in[0],in[1],in[2],n); break;
        case GCC: GCC(in[0],in[1],in[2],n); break;
        default: return -1;
      }
      return n;
   }

   /**
    * Real by real division. A length-1 array on either side is applied to every element; otherwise
    * A, B and C are indexed element by element and must hold at least n values. B is tested
    * first, so if both have length 1 the A[i] path is used.
    */
   public static final void SSS(double[] A, double[] B, double[] C, int n)
   {
      // A single divisor is shared by every element, e.g. A={6,9}, B={3}, n=2 gives C={2,3}.
      if (B.length == 1) {
          for (int i = 0; i < n; i++) C[i] = A[i]/B[0];
      } else if (A.length == 1) {
          for (int i = 0; i < n; i++) C[i] = A[0]/B[i];
      } else for (int i = 0; i < n; i++) C[i] = A[i]/B[i];
   }

   /**
    * Complex A divided by real B: each real divisor scales both parts of one complex element, so B
    * advances by one while A and C advance by two. C needs at least 2*n entries.
    */
   public static final void CSC(double[] A, double[] B, double[] C, int n)
   {
      // A one-element B is checked before a one-element complex A, so with A={4,6}, B={2}, n=1
      // this branch runs and gives C={2,3}.
      if (B.length == 1) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[j  ] / B[0];
               C[j+1] = A[j+1] / B[0];
          }
      } else if (A.length == 2) {
          // A holds one complex value that is divided by each real B[i], e.g. A={4,6}, B={2,4},
          // n=2 gives C={2,3,1,1.5}.
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[0] / B[i];
               C[j+1] = A[1] / B[i];
          }
      } else {
          // j is always 2*i, so A and C are read and written two slots per element while B
          // advances by one.
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[j  ] / B[i];
               C[j+1] = A[j+1] / B[i];
          }
      }
   }

   /**
    * Three-component A divided by real B, using the same broadcasting as CSC: a length-1 B or a
    * length-3 A is repeated, and C needs at least 3*n entries.
    */
   public static final void VSV(double[] A, double[] B, double[] C, int n)
   {
      // Every three-slot group of A is divided by the one value, e.g. A={3,6,9}, B={3}, n=1 gives
      // C={1,2,3}.
      if (B.length == 1) {
          for (int i = 0, k = 0; i < n; i++, k+=3) {
               C[k  ] = A[k  ] / B[0];
               C[k+1] = A[k+1] / B[0];
               C[k+2] = A[k+2] / B[0];
          }
      } else if (A.length == 3) {
          // A is one three-component group divided by each B[i] in turn, so C gets n copies scaled
          // differently.
          for (int i = 0, k = 0; i < n; i++, k+=3) {
               C[k  ] = A[0] / B[i];
               C[k+1] = A[1] / B[i];
               C[k+2] = A[2] / B[i];
          }
      } else {
          for (int i = 0, k = 0; i < n; i++, k+=3) {
               C[k  ] = A[k  ] / B[i];
               C[k+1] = A[k+1] / B[i];
               C[k+2] = A[k+2] / B[i];
          }
      }
   }

   /**
    * Real A divided by complex B is computed as a*conj(B)/|B|^2, so the imaginary part is negated.
    * For example 10/(3+4i) gives re=10*3/25=1.2 and im=-10*4/25=-1.6. C needs at least 2*n
    * entries, and |B|^2 is recomputed for each output slot.
    */
   public static final void SCC(double[] A, double[] B, double[] C, int n)
   {
      // A length of 2 means B is one complex divisor for all n outputs; A is then indexed by i and
      // must hold n reals.
      if (B.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[i]  * B[0] / (B[0]*B[0] + B[1]*B[1]);
               C[j+1] = -A[i] * B[1] / (B[0]*B[0] + B[1]*B[1]);
          }
      } else if (A.length == 1) {
          // One real dividend A[0] over n complex divisors, with B and C both stepping two slots
          // per element.
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[0]  * B[j  ] / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = -A[0] * B[j+1] / (B[j]*B[j] + B[j+1]*B[j+1]);
          }
      } else {
          // A advances by one per element while B and C advance by two, so B needs 2*n entries and
          // A needs n.
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[i]  * B[j  ] / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = -A[i] * B[j+1] / (B[j]*B[j] + B[j+1]*B[j+1]);
          }
      }
   }

   /**
    * Complex by complex division, A/B = A*conj(B)/|B|^2. For example (1+2i)/(3+4i) gives
    * re=(1*3+2*4)/25=0.44 and im=(2*3-1*4)/25=0.08. Each element of A, B and C takes two slots, so
    * C needs at least 2*n entries.
    */
   public static final void CCC(double[] A, double[] B, double[] C, int n)
   {
      if (B.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               // The real part is held in a local and C[j] stored after C[j+1] because the
               // imaginary formula still reads A[j] and B[j]; if C is the same array as an input,
               // storing C[j] first would change that input before it is read.
               double re = (A[j]*B[0] + A[j+1]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j+1] = (A[j+1]*B[0] - A[j]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j] = re;
          }
      } else if (A.length == 2) {
          // A is one complex dividend repeated against each complex B element, e.g. A={1,2},
          // B={3,4,1,0}, n=2 gives C={0.44,0.08,1,2}.
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               double re = (A[0]*B[j] + A[1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (A[1]*B[j] - A[0]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      } else {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               double re = (A[j]*B[j] + A[j+1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (A[j+1]*B[j] - A[j]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      }
   }

   /**
    * Computes conj(A)/B: the real part is (ar*br-ai*bi)/|B|^2 and the imaginary part
    * -(ai*br+ar*bi)/|B|^2. For example A=1+2i, B=3+4i gives re=(3-8)/25=-0.2 and
    * im=(-6-4)/25=-0.4, matching (1-2i)/(3+4i). C needs 2*n entries, and the real part is kept in
    * a local as in CCC.
    */
   public static final void GCC(double[] A, double[] B, double[] C, int n)
   {
      if (B.length == 2) {
          // The single complex B is reused for every A element; A must hold 2*n values.
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               double re = (A[j]*B[0] - A[j+1]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j+1] = (-A[j+1]*B[0] - A[j]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j] = re;
          }
      } else if (A.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               double re = (A[0]*B[j] - A[1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (-A[1]*B[j] - A[0]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      } else {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               double re = (A[j]*B[j] - A[j+1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (-A[j+1]*B[j] - A[j]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      }
   }

   /**
    * Computes A/conj(B), i.e. A*B/|B|^2: the real part is (ar*br-ai*bi)/|B|^2 and the imaginary
    * part (ai*br+ar*bi)/|B|^2. For example A=1+2i, B=3+4i gives re=(3-8)/25=-0.2 and
    * im=(6+4)/25=0.4, matching (1+2i)/(3-4i).
    */
   public static final void CGC(double[] A, double[] B, double[] C, int n)
   {
      if (B.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               double re = (A[j]*B[0] - A[j+1]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j+1] = (A[j+1]*B[0] + A[j]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j] = re;
          }
      } else if (A.length == 2) {
          // A is one complex value repeated, and its real part is kept in a local so C may share
          // storage with B.
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               double re = (A[0]*B[j] - A[1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (A[1]*B[j] + A[0]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      } else {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               double re = (A[j]*B[j] - A[j+1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (A[j+1]*B[j] + A[j]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      }
   }

   /**
    * Same dispatch and return values as the double version, selecting the float kernels by
    * overload.
    */
   public final int process(float[][] in, int n, int mode)
   {
      switch (mode) {
        case SSS: SSS(in[0],in[1],in[2],n); break;
        case CSC: CSC(in[0],in[1],in[2],n); break;
        case SCC: SCC(in[0],in[1],in[2],n); break;
        case CCC: CCC(in[0],in[1],in[2],n); break;
        case CGC: CGC(in[0],in[1],in[2],n); break;
        case VSV: VSV(in[0],in[1],in[2],n); break;
        case GCC: GCC(in[0],in[1],in[2],n); break;
        default: return -1;
      }
      return n;
   }

   public final int process(float[][] in, int n, int mode, double sf)
   {
      switch (mode) {
        case SSS: SSS(in[0],in[1],in[2],n); break;
        case CSC: CSC(in[0],in[1],in[2],n); break;
        case SCC: SCC(in[0],in[1],in[2],n); break;
        case CCC: CCC(in[0],in[1],in[2],n); break;
        case CGC: CGC(in[0],in[1],in[2],n); break;
        case VSV: VSV(in[0],in[1],in[2],n); break;
        case GCC: GCC(in[0],in[1],in[2],n); break;
        default: return -1;
      }
      return n;
   }

   /**
    * Float division by a zero divisor yields an infinity or NaN in C rather than an exception, as
    * with the double kernels.
    */
   public static final void SSS(float[] A, float[] B, float[] C, int n)
   {
      if (B.length == 1) {
           for (int i = 0; i < n; i++) C[i] = A[i] / B[0];
      } else if (A.length == 1) {
          for (int i = 0; i < n; i++) C[i] = A[0] / B[i];
      } else for (int i = 0; i < n; i++) C[i] = A[i] / B[i];
   }

   /**
    * Same three-way branching as the double CSC, with results rounded to float.
    */
   public static final void CSC(float[] A, float[] B, float[] C, int n)
   {
      if (B.length == 1) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[j  ] / B[0];
               C[j+1] = A[j+1] / B[0];
          }
      } else if (A.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[0] / B[i];
               C[j+1] = A[1] / B[i];
          }
      } else {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[j  ] / B[i];
               C[j+1] = A[j+1] / B[i];
          }
      }
   }

   /**
    * Same broadcasting as the double VSV; C needs at least 3*n floats.
    */
   public static final void VSV(float[] A, float[] B, float[] C, int n)
   {
      if (B.length == 1) {
          for (int i = 0, k = 0; i < n; i++, k+=3) {
               C[k  ] = A[k  ] / B[0];
               C[k+1] = A[k+1] / B[0];
               C[k+2] = A[k+2] / B[0];
          }
      } else if (A.length == 3) {
          for (int i = 0, k = 0; i < n; i++, k+=3) {
               C[k  ] = A[0] / B[i];
               C[k+1] = A[1] / B[i];
               C[k+2] = A[2] / B[i];
          }
      } else {
          for (int i = 0, k = 0; i < n; i++, k+=3) {
               C[k  ] = A[k  ] / B[i];
               C[k+1] = A[k+1] / B[i];
               C[k+2] = A[k+2] / B[i];
          }
      }
   }

   /**
    * All arithmetic is in float, so |B|^2 can overflow to infinity for components above roughly
    * 1.8e19, giving zero or NaN outputs.
    */
   public static final void SCC(float[] A, float[] B, float[] C, int n)
   {
      if (B.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[i]  * B[0] / (B[0]*B[0] + B[1]*B[1]);
               C[j+1] = -A[i] * B[1] / (B[0]*B[0] + B[1]*B[1]);
          }
      } else if (A.length == 1) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[0]  * B[j  ] / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = -A[0] * B[j+1] / (B[j]*B[j] + B[j+1]*B[j+1]);
          }
      } else {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[i]  * B[j  ] / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = -A[i] * B[j+1] / (B[j]*B[j] + B[j+1]*B[j+1]);
          }
      }
   }

   /**
    * The real part is held in a float local for the same ordering reason as in the double CCC.
    */
   public static final void CCC(float[] A, float[] B, float[] C, int n)
   {
      if (B.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               float re = (A[j]*B[0] + A[j+1]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j+1] = (A[j+1]*B[0] - A[j]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j] = re;
          }
      } else if (A.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               float re = (A[0]*B[j] + A[1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (A[1]*B[j] - A[0]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      } else {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               float re = (A[j]*B[j] + A[j+1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (A[j+1]*B[j] - A[j]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      }
   }

   /**
    * Float form of conj(A)/B with the same layout and broadcast rules as the double GCC.
    */
   public static final void GCC(float[] A, float[] B, float[] C, int n)
   {
      if (B.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               float re = (A[j]*B[0] - A[j+1]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j+1] = (-A[j+1]*B[0] - A[j]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j] = re;
          }
      } else if (A.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               float re = (A[0]*B[j] - A[1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (-A[1]*B[j] - A[0]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      } else {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               float re = (A[j]*B[j] - A[j+1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (-A[j+1]*B[j] - A[j]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      }
   }

   /**
    * Float form of A/conj(B) with the same layout and broadcast rules as the double CGC.
    */
   public static final void CGC(float[] A, float[] B, float[] C, int n)
   {
      if (B.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               float re = (A[j]*B[0] - A[j+1]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j+1] = (A[j+1]*B[0] + A[j]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j] = re;
          }
      } else if (A.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               float re = (A[0]*B[j] - A[1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (A[1]*B[j] + A[0]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      } else {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               float re = (A[j]*B[j] - A[j+1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (A[j+1]*B[j] + A[j]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      }
   }

   /**
    * Same dispatch and return values as the double version, selecting the int kernels by overload.
    */
   public final int process(int[][] in, int n, int mode)
   {
      switch (mode) {
        case SSS: SSS(in[0],in[1],in[2],n); break;
        case CSC: CSC(in[0],in[1],in[2],n); break;
        case SCC: SCC(in[0],in[1],in[2],n); break;
        case CCC: CCC(in[0],in[1],in[2],n); break;
        case CGC: CGC(in[0],in[1],in[2],n); break;
        case VSV: VSV(in[0],in[1],in[2],n); break;
        case GCC: GCC(in[0],in[1],in[2],n); break;
        default: return -1;
      }
      return n;
   }

   public final int process(int[][] in, int n, int mode, double sf)
   {
      switch (mode) {
        case SSS: SSS(in[0],in[1],in[2],n); break;
        case CSC: CSC(in[0],in[1],in[2],n); break;
        case SCC: SCC(in[0],in[1],in[2],n); break;
        case CCC: CCC(in[0],in[1],in[2],n); break;
        case CGC: CGC(in[0],in[1],in[2],n); break;
        case VSV: VSV(in[0],in[1],in[2],n); break;
        case GCC: GCC(in[0],in[1],in[2],n); break;
        default: return -1;
      }
      return n;
   }

   /**
    * Integer division truncates toward zero, e.g. 7/2=3 and -7/2=-3. A zero divisor throws
    * ArithmeticException, leaving C entries written before that point in place.
    */
   public static final void SSS(int[] A, int[] B, int[] C, int n)
   {
      if (B.length == 1) {
          for (int i = 0; i < n; i++) C[i] = A[i]/B[0];
      } else if (A.length == 1) {
          for (int i = 0; i < n; i++) C[i] = A[0]/B[i];
      } else for (int i = 0; i < n; i++) C[i] = A[i]/B[i];
   }

   /**
    * Each component is truncated separately, e.g. A={7,-7}, B={2} gives C={3,-3}.
    */
   public static final void CSC(int[] A, int[] B, int[] C, int n)
   {
      if (B.length == 1) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[j  ] / B[0];
               C[j+1] = A[j+1] / B[0];
          }
      } else if (A.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[0] / B[i];
               C[j+1] = A[1] / B[i];
          }
      } else {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[j  ] / B[i];
               C[j+1] = A[j+1] / B[i];
          }
      }
   }

   /**
    * Truncates each of the three components independently, with the same broadcast rules as the
    * other VSV kernels.
    */
   public static final void VSV(int[] A, int[] B, int[] C, int n)
   {
      if (B.length == 1) {
          for (int i = 0, k = 0; i < n; i++, k+=3) {
               C[k  ] = A[k  ] / B[0];
               C[k+1] = A[k+1] / B[0];
               C[k+2] = A[k+2] / B[0];
          }
      } else if (A.length == 3) {
          for (int i = 0, k = 0; i < n; i++, k+=3) {
               C[k  ] = A[0] / B[i];
               C[k+1] = A[1] / B[i];
               C[k+2] = A[2] / B[i];
          }
      } else {
          for (int i = 0, k = 0; i < n; i++, k+=3) {
               C[k  ] = A[k  ] / B[i];
               C[k+1] = A[k+1] / B[i];
               C[k+2] = A[k+2] / B[i];
          }
      }
   }

   /**
    * The product A[i]*B[0] is formed before the division, so truncation happens only once, e.g.
    * 10/(3+4i) gives 30/25=1 and -40/25=-1. A zero B gives |B|^2=0 and throws ArithmeticException.
    */
   public static final void SCC(int[] A, int[] B, int[] C, int n)
   {
      if (B.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[i]  * B[0] / (B[0]*B[0] + B[1]*B[1]);
               C[j+1] = -A[i] * B[1] / (B[0]*B[0] + B[1]*B[1]);
          }
      } else if (A.length == 1) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[0]  * B[j  ] / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = -A[0] * B[j+1] / (B[j]*B[j] + B[j+1]*B[j+1]);
          }
      } else {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               C[j  ] = A[i]  * B[j  ] / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = -A[i] * B[j+1] / (B[j]*B[j] + B[j+1]*B[j+1]);
          }
      }
   }

   /**
    * Int results truncate, so (1+2i)/(3+4i) gives 11/25=0 and 2/25=0. The products are int, so
    * |B|^2 wraps once it passes Integer.MAX_VALUE, e.g. both components at 32768 sum to 2^31.
    */
   public static final void CCC(int[] A, int[] B, int[] C, int n)
   {
      if (B.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               // The real part is kept in an int local and C[j] stored last so an aliased C does
               // not change A[j] or B[j] before the imaginary part reads them.
               int re = (A[j]*B[0] + A[j+1]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j+1] = (A[j+1]*B[0] - A[j]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j] = re;
          }
      } else if (A.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               int re = (A[0]*B[j] + A[1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (A[1]*B[j] - A[0]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      } else {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               int re = (A[j]*B[j] + A[j+1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (A[j+1]*B[j] - A[j]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      }
   }

   /**
    * Int form of conj(A)/B, e.g. A=25+50i, B=3+4i gives re=(75-200)/25=-5 and
    * im=(-150-100)/25=-10. Products share the same overflow limits as CCC.
    */
   public static final void GCC(int[] A, int[] B, int[] C, int n)
   {
      if (B.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               int re = (A[j]*B[0] - A[j+1]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j+1] = (-A[j+1]*B[0] - A[j]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j] = re;
          }
      } else if (A.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               int re = (A[0]*B[j] - A[1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (-A[1]*B[j] - A[0]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      } else {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               int re = (A[j]*B[j] - A[j+1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (-A[j+1]*B[j] - A[j]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      }
   }

   /**
    * Int form of A/conj(B), e.g. A=25+50i, B=3+4i gives re=(75-200)/25=-5 and im=(150+100)/25=10.
    * A zero divisor throws ArithmeticException.
    */
   public static final void CGC(int[] A, int[] B, int[] C, int n)
   {
      if (B.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               int re = (A[j]*B[0] - A[j+1]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j+1] = (A[j+1]*B[0] + A[j]*B[1]) / (B[0]*B[0] + B[1]*B[1]);
               C[j] = re;
          }
      } else if (A.length == 2) {
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               int re = (A[0]*B[j] - A[1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (A[1]*B[j] + A[0]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      } else {
          // A, B and C all step two slots per element, so each needs at least 2*n entries.
          for (int i = 0, j = 0; i < n; i++, j+=2) {
               int re = (A[j]*B[j] - A[j+1]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j+1] = (A[j+1]*B[j] + A[j]*B[j+1]) / (B[j]*B[j] + B[j+1]*B[j+1]);
               C[j] = re;
          }
      }
   }

   /**
    ** Get the number of input vectors needed for this operator
    */
   public int getInputs() { return 2; }

   /**
    ** Get the number of output vectors generated by this operator
    */
   public int getOutputs() { return 1; }

}
