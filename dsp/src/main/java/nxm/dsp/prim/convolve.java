package nxm.dsp.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

// This is a primitive for the purpose of doing FIR(finite impulse
// response) convolutions of an input datafile with an impulse
// response specified by another datafile.
//
//  The work is performed across buffers. The array impulseWork[] holds
//  the impulse response in reversed order. The array inputWork[] holds
//  the overlap between two consecutive buffers followed by new input.
//
public class convolve extends Primitive {
  private DataFile inputFile;
  private DataFile outputFile;
  private DataFile impulseFile;
  private Data inputData, impulseData, outputData;
  private int bufsize;
  private int impulseTaps;
  private int numImpulse;
  private int inpst;
  private float[] impulse;
  private float[] impulseWork;
  private float[] inputWork;

  /**
   * This will open the source file and the kernel file and set out the
   * dimensions of the result.
   */
  public int open() {
    inputFile = MA.getDataFile("IN", "1000", "S#", 0);
    inputFile.open();
    impulseFile = MA.getDataFile("IMPULSE", "1000", "S#", 0);
    impulseFile.open();
    // Input is read in blocks the size of the impulse response, and bufsize later becomes the
    // length of the final, shorter block.
    impulseTaps = bufsize = (int)impulseFile.getSize();

    outputFile = MA.getDataFile("OUT", inputFile, 0);

    // Compute the start time of the convolution based on the input
    // time plus the impulse start (in impulse samples) scaled to the
    // input sample period.
    outputFile.setXStart(inputFile.getXStart()
        + inputFile.getXDelta()
        * (impulseFile.getXStart() / impulseFile.getXDelta()));
    outputFile.setXDelta(inputFile.getXDelta());
    outputFile.setXUnits(inputFile.getXUnits());

    // A full linear convolution has input + impulse - 1 samples.
    outputFile.setSize(inputFile.getSize() + impulseFile.getSize() - 1);
    if (impulseFile.filename.equals(outputFile.filename))
      M.error("Output file may not override impulse response");
    outputFile.open();

    inputData = inputFile.getDataBuffer(impulseTaps * 4, FLOAT);
    outputData = outputFile.getDataBuffer(impulseTaps * 4, FLOAT);
    impulseData = impulseFile.getDataBuffer(impulseTaps, FLOAT);
    numImpulse = impulseFile.read(impulseData);
    // The first numImpulse-1 slots of inputWork hold history carried from the previous block; they
    // start as zeros.
    inpst = numImpulse - 1;
    if (numImpulse <= 0)
      return 9;
    impulse = impulseData.castF(true);

    // reverse order of impulse array
    impulseWork = new float[impulseTaps];
    // Reversing the impulse lets each output be a straight dot product over
    // inputWork[i..i+numImpulse-1].
    for (int i=0;i<numImpulse;i++)
      impulseWork[i] = impulse[numImpulse-1-i];
    impulseData.uncast(impulse, false);
    inputWork = new float[impulseTaps * 4];
    return 0;
  }

  public int process()
  {
    int numInput = inputFile.read(inputData, numImpulse);

    if (numInput == 0)
      return -1;	// finished
    else if (numInput < 0)
      numInput = 0;

    conv(inputData, outputData, numInput, numImpulse);
    // After a short read, bufsize has grown to include the numImpulse-1 tail samples.
    outputFile.write(outputData, bufsize);

    // A short read was the final block, and its tail has already been written.
    if (numInput < numImpulse)
      return 9;
    else
      return 0;
  }

  /**
   * This will close the source file and the impulse response file
   */
  public int close()
  {
    inputFile.close();
    impulseFile.close();
    outputFile.close();
    return 0;
  }

  /**
   * This will perform the actual mathematical convolution
   */
  private void conv(Data inputData, Data outputData, int numInput, int numImpulse) {

    float[] input = inputData.castF(true);
    float[] output = outputData.castF(false);
    int j;

    if ((numImpulse+numInput) > inputWork.length)
      M.error("Working input array not large enough.\n"
        + "numImpulse = " + numImpulse + "\n"
        + "numImput = " + numInput + "\n"
        + "inputWork.length = " + inputWork.length);

    if (numInput > input.length)
      M.error("input array("+input.length+") returned by cast is"
          + "smaller than numRead("+numInput+")");

    // append input data after the history held in inputWork
    j = 0;
    for (int i=inpst;i<(inpst+numInput);i++)
      inputWork[i] = input[j++];

    // special case, a whole input buffer has been read
    if (numInput == bufsize) {

      for (int i=0;i<bufsize;i++) {
	output[i] = 0.0f;
	for (j=0;j<numImpulse;j++)
	  output[i] += inputWork[i+j] * impulseWork[j];
      }
      // clean up the data used in the calculation.
      // shift history-data to the left.
      for (int i=0;i<(numImpulse-1);i++)
	inputWork[i] = inputWork[i+bufsize];
    }

    // less than a whole buffer has been read, append numImpulse-1 0
    // on the end of array.
    else {
      // The final block gives numInput + numImpulse-1 outputs against zero padding. For example,
      // impulse 4 and 2 inputs give 5 outputs.
      bufsize = (numInput + inpst);

      // add numImpulse - 1 zeros to end of array
      for (int i=(bufsize);i<(bufsize+numImpulse-1);i++)
	inputWork[i] = 0.0f;

      // perform convolution
      for (int i=0;i<bufsize;i++) {
	output[i] = 0.0f;
	for (j=0;j<numImpulse;j++)
	  output[i] += inputWork[i+j] * impulseWork[j];
      }
    }

    inputData.uncast(input, false);
    outputData.uncast(output, true);
  }
}
