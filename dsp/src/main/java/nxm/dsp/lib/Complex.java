package nxm.dsp.lib;

import nxm.sys.inc.InternalUseOnly;

/**
 * The Complex class defines a simple complex number with float values.
 */
@InternalUseOnly
public class Complex {

  /**
   * Real part.
   */
  public float real;

  /**
   * Imaginary part.
   */
  public float imag;

  /**
   * Create a new complex value.
   */
  public Complex() {
    this(0, 0);
  }

  /**
   * Create a new complex value.
   *
   * @param real Real part.
   * @param imag Imaginary part.
   */
  public Complex(float real, float imag) {
    this.real = real;
    this.imag = imag;
  }

  /**
   * Create a new complex value.
   *
   * @param real Real part.
   * @param imag Imaginary part.
   */
  public Complex(double real, double imag) {
    // Narrowing to float loses precision and turns values beyond the float range into infinity.
    this.real = (float)real;
    this.imag = (float)imag;
  }

  /**
   * Create a new complex value.
   *
   * @param c Complex value.
   */
  public Complex(Complex c) {
    // The copy takes the current component values, so later changes to either object do not affect
    // the other.
    this(c.real(), c.imag());
  }

  /**
   * Get real part.
   *
   * @return Real part.
   */
  public float real() {
    return real;
  }

  /**
   * Get imaginary part.
   *
   * @return Imaginary part.
   */
  public float imag() {
    return imag;
  }

  /**
   * Complex add.
   *
   * @param c Addend.
   */
  public void add(Complex c) {
    // Passing this as the result updates the value in place; each sum reads only its own old
    // component, so no temporary is needed.
    add(real, imag, c.real(), c.imag(), this);
  }

  /**
   * Complex multiply.
   *
   * @param c Factor.
   */
  public void mult(Complex c) {
    // The product's real part goes to a temporary because the new imaginary part still needs the
    // old real part; assigning real first would corrupt imag.
    float tempReal = real * c.real() - imag * c.imag();

    imag = real * c.imag() + imag * c.real();

    real = tempReal;
  }

  /**
   * Complex divide.
   *
   * @param b Divisor.
   */
  public void div(float b) {
    // Division by zero follows float rules and gives infinities or NaN rather than an exception.
    div(real, imag, b, this);
  }

  /**
   * Complex absolute value; the result is discarded.
   *
   * @param b Unused.
   */
  public void abs(float b) {
    // The magnitude is computed and dropped, so this call leaves the value unchanged.
    abs(real, imag);
  }


  /**
   * Complex multiply.
   *
   * @param real   Real part.
   * @param imag   Imaginary part.
   * @param b      Real value.
   * @param result Result of operation.
   */
  public static void mult(float real, float imag, float b, Complex result) {
    result.real = real * b;
    result.imag = imag * b;
  }

  /**
   * Complex multiply.
   *
   * @param real1  Real 1 part.
   * @param imag1  Imaginary 1 part.
   * @param real2  Real 2 part.
   * @param imag2  Imaginary 2 part.
   * @param result Result of operation.
   */
  public static void mult(float real1, float imag1, float real2, float imag2,
      Complex result) {
    result.real = real1 * real2 - imag1 * imag2;
    result.imag = real1 * imag2 + imag1 * real2;
  }

  /**
   * Complex add.
   *
   * @param real1  Real1 part.
   * @param imag1  Imaginary1 part.
   * @param real2  Real2 part.
   * @param imag2  Imaginary 2 part.
   * @param result Result of operation.
   */
  public static void add(float real1, float imag1, float real2, float imag2,
      Complex result) {
    result.real = real1 + real2;
    result.imag = imag1 + imag2;

  }

  /**
   * Complex divide.
   *
   * @param real   Real part.
   * @param imag   Imaginary part.
   * @param b      Real value.
   * @param result Result of operation.
   */
  public static void div(float real, float imag, float b, Complex result) {
    result.real = real / b;
    result.imag = imag / b;
  }

  /**
   * Complex divide.
   *
   * @param real   Real part.
   * @param imag   Imaginary part.
   * @param b      Real value.
   * @param result Result of operation.
   */
  public static void divide(float real, float imag, float b, Complex result) {
    div(real, imag, b, result);
  }

  /**
   * Complex abs.
   *
   * @param real Real part.
   * @param imag Imaginary part.
   * @return Magnitude.
   */
  public static float abs(float real, float imag) {
    // Squares are formed in float, so components above roughly 1.8e19 overflow to infinity before
    // the square root.
    return (float)Math.sqrt(real * real + imag * imag);
  }

  /**
   * Complex abs.
   *
   * @param real Real part.
   * @param imag Imaginary part.
   * @return Magnitude.
   */
  public static float cabs(float real, float imag) {
    return abs(real, imag);
  }
}
