/*
 * Cross-correlates the longer of IN and IMPULSE, streamed in blocks, against the shorter one,
 * which is read whole into memory, and writes the float result to OUT. open swaps the files so
 * in1File is the longer one, loads and optionally normalizes the short one, and places
 * numImpulse-1 leading zeros in input. Each process call appends a block after the carried samples
 * (setupInput), then work computes lags in chunks of at most tl with the Java or native kernel,
 * writes them and shifts the leftover samples to the front. After end of data the tail is
 * zero-padded and flushed; close reports the largest positive output unless /QUIET.
 */
package nxm.dsp.prim;

import java.util.Arrays;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Native;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Shell;

////------------------------------------------------------------
//// CORRELATE primitive
////------------------------------------------------------------
//Keyword parameters:
//MA Keywords:
//   ( IN        , 1000, "S#, C#" )
//   ( IMPULSE   , 1000, "S#, C#" )
//
//Option flags:
//   /NATIVE                *Use platform specific optimized native code
//   /NORMALIZE             Normalize output(xcorr vs. correl)
//   /QUIET                 Don't report maximum
//
//Output file:
//   OUT                    Output data
//
//Internal keywords and options:
//   /TL                    Transfer length

public class correlate extends Primitive 
{
  /**
   * Combined with /NATIVE and Native.useMath in open to decide whether the native kernels are
   * used.
   */
  private static boolean loaded =
    Shell.loadLibrary( "dsp", "prim", "correlate" );
  /**
   * Both native kernels return the number of lags they computed; work subtracts that from
   * unprocessed exactly as for the Java kernels.
   */
  private static native int correlateNative( Object in, Object imp,
				      Object out, int size, int impsize );
  private static native int normalizedCorrelateNative( Object in,
      Object imp, Object out, int size, int impsize, Object normFactors );

  ///******** Internal keywords with defaults *****************///
  ////**** IN, IMPULSE, OUT as MA global keywords// ****///
  private int tl = 4096; // length of transfer

  ///**** private parameters //  ****///
  private boolean useNative;
  private boolean normalize;
  private boolean quiet;
  
  /**
   * inputFile and impulseFile keep the user's roles for closing; in1File is the longer (streamed)
   * file and in2File the shorter (held) file.
   */
  private DataFile inputFile, in1File, outputFile, impulseFile, in2File;
  private Data inputData, impulseData, outputData;
  private double outXStart;
  private float[] inNormFactors;
  /**
   * input keeps the not-yet-consumed samples at index 0; its length tl+impulseTransfer leaves room
   * for numImpulse-1 carried samples plus a full block.
   */
  private float[] input, impulse, output;
  private float max;
  private int maxIndex;
  private int impulseTransfer;
  private int numInput, numImpulse, unprocessed, totalProcessed, shouldProcess;
  /**
   * done is set when a read returns a negative count; noop when a read of a nonzero request
   * returns 0, and makes the next process return -1 once.
   */
  private boolean done, noop;
  private boolean complexIn;
  private boolean complexImp;

  /*
   * Initialize input, impulse and output variables.
   */
  public int open()
  {
    // reset counters
    totalProcessed = maxIndex = 0;
    max = 0;

    useNative = MA.getState("/NATIVE", true) && Native.useMath && loaded;
    normalize = MA.getState("/NORMALIZE", false);
    quiet =  MA.getState("/QUIET", false);

    // open input, impulse
    inputFile = MA.getDataFile("IN", "1000", "S#, C#", 0);
    impulseFile = MA.getDataFile("IMPULSE", "1000", "S#, C#", 0);
    inputFile.open(131072);
    impulseFile.open(131072);

    // A spa of 2 selects the interleaved real/imaginary loops in correlation.
    complexIn = inputFile.spa == 2;
    complexImp = impulseFile.spa == 2;

    int inputSize = (int)inputFile.getSize();
    int impulseSize = (int)impulseFile.getSize();

    // Make sure that there is input to operate on
    if( inputSize <= 0 || impulseSize <= 0 )
       M.error( "An input file is empty.  Check IN and IMPULSE." );

    // The sizes are swapped together with the files so inputSize keeps matching in1File; e.g. IN
    // of 50 and IMPULSE of 200 streams the IMPULSE file against the 50 IN samples.
    if( inputSize >= impulseSize )
      { in1File = inputFile; in2File = impulseFile; }
    else
      { 
        in1File = impulseFile; in2File = inputFile; 
        int tempSize = inputSize;
        inputSize = impulseSize;
        impulseSize = tempSize;
      }

    // check if deltas equal
    if( in1File.getXDelta() != in2File.getXDelta() )
       M.warning( "Deltas are not the same" );

    // Setup and open the output file
    outputFile = MA.getDataFile( "OUT", in1File, 0 );
    // The first lag lines up the last impulse sample with the first input sample. That puts the
    // output start numImpulse-1 samples before the start offset: with both starts 0, delta 1 and
    // 100 impulse samples it is -99.
    outXStart = in1File.getXStart() - in2File.getXStart() -
                           (in2File.getSize() - 1) * in1File.getXDelta();
    outputFile.setXStart(outXStart);
    // Full correlation length: 1000 and 100 samples give 1099 output points.
    outputFile.setSize(inputSize+impulseSize-1);
    outputFile.open();

    // get our transfer length
    tl = MA.getL( "/TL", tl );
    if( tl <= 0 )
      {  
        M.error( "Invalid transfer length." );
        return 9;
      }
    // A transfer never exceeds the larger file, so a small input is handled in one block.
    tl = Math.min( inputSize, tl );

    // open buffers
    impulseTransfer = impulseSize;
    outputData = outputFile.getDataBuffer( tl, (byte)'F' );
    impulseData = in2File.getDataBuffer( impulseTransfer, (byte)'F' );
    inputData  = in1File.getDataBuffer( tl,(byte)'F' );

	setupImpulseArray();
	input = new float[tl+impulseTransfer];
	if( normalize ) inNormFactors = new float[tl];

	// zero out the first (numImpulse - 1) cells
	unprocessed = numImpulse-1;
	// These zeros let the first lags overlap the impulse only partly, producing the leading
	// numImpulse-1 outputs.
	for( int i = 0; i < unprocessed; i++ )
		input[i] = 0.0f;

    return 0;
  }

  /**
   * Copies element by element from the last index down to 0.
   */
  @Deprecated
  public float[] copyArray( float[] array )
  {
    int size = array.length;
    float[] result = new float[size];
    int i = size;
    while( i-- > 0 ) result[i] = array[i];
    return result;
  }



  // remove the mean and scale to unit energy
  public void normalize( float[] array )
  {
  // Subtracts the mean, then divides by the square root of the sum of squares; [1,3] becomes
  // [-1,1] and then about [-0.707,0.707]. A constant array has zero energy and is left at all
  // zeros.
  int length = array.length;
  double mean;

    double result = 0;
    for( int i = 0; i < length; i++ ) result += array[i];
    mean = result/length;

    result = 0;
    for( int i = 0; i < length; i++ )
      {
        double elt = array[i];
        elt -= mean;
        array[i] = (float)elt;
        result += elt*elt;
      }
    result = Math.sqrt( result );
    if( result == 0.0 ) return;

    for( int i = 0; i < length; i++ )
      array[i] /= result;
  }

  /* temp function to print arrays */
  static String array2String( float[] arr )
  {
    // Needs at least one element, since arr[0] is read before the loop.
    String result = arr[0] + "";
    for( int i = 1; i < arr.length; i++ )
      result += ", " + arr[i];
    return result;
  }


  private void setupImpulseArray()
  {
    // The whole shorter file fits in one buffer because impulseTransfer equals its size;
    // numImpulse is the count actually read.
    numImpulse = in2File.read( impulseData );
    float[] temp = impulseData.castF(true);
    // A copy is kept because the cast buffer is handed back to impulseData; normalization then
    // works on the copy in place.
    impulse = Arrays.copyOf(temp,temp.length);
    if( normalize ) normalize( impulse );
    impulseData.uncast( temp, false );
  }

  /*
   * Process data.
   */
  public int process() 
  {
    int shouldProcess = setupInput();
    if( noop ) { noop = false; return -1; }
    while( shouldProcess > tl ) shouldProcess -= work( tl );
    while( shouldProcess > 0 ) shouldProcess -= work( shouldProcess );
    return (done)?9:0; // DONE || KEEP_GOING
  }

  /*
   * Summarize results.
   */
  public int close() 
  {
    if( !quiet )
        M.info("max was " + max + ", at abcissa " + maxIndex + 
        	" in the larger file");
	inputFile.close(); impulseFile.close(); outputFile.close();
    return 0;
  }

  private int setupInput( )
  {
    int shouldProcess = 0;
	// Bounded by free space and tl; right after open unprocessed is numImpulse-1, so a full tl is
	// read.
	int read = Math.min(input.length - unprocessed, tl);

	// setup input
	numInput = in1File.read( inputData, read );
    if( numInput == 0 && read > 0 ) { noop = true; return shouldProcess; }
	done = numInput < 0;
    if( !done ) // copy input data if successfully read
	  {
        float[] temp = inputData.castF( true );
        for( int i = 0, j = unprocessed; i < numInput; i++, j++ )
          input[j] = temp[i];
		inputData.uncast( temp, false );
		unprocessed += numInput;
		// Only lags whose whole impulse window has data are ready; with 100 impulse samples and
		// 99+4096 unprocessed this gives 4096, leaving 99 carried over.
		shouldProcess = Math.max(unprocessed-numImpulse+1, 0);
	  } 
	else // else zero out unused section
	  {
		// At end of data every carried sample is flushed; the zeroed slots beyond them supply
		// trailing padding. Streaming consumed inputSize lags, so this adds numImpulse-1 more,
		// matching the output size set in open.
		shouldProcess = unprocessed;
        int length = input.length;
		for( int i = unprocessed; i < length; i++ ) input[i] = 0.0f;
	  }
    return shouldProcess;
  }

  private int work( int toProcess )
  {
	int processed;

    if( toProcess == 0 ) return 0;

	// The kernels write lag k of this chunk to output[k], reading input from index k.
	output = outputData.castF( false );
	if( normalize )
	  {
        getNormalizationFactors( toProcess );
	    if( useNative )
          processed = normalizedCorrelateNative( input, impulse, output, toProcess,
                                        numImpulse, inNormFactors );
        else
          processed = normalizedCorrelation( toProcess );
      }
    else 
      if( useNative )
        processed = correlateNative( input, impulse, output, toProcess, numImpulse );
      else
        processed = correlation( toProcess );

	// Keeps unprocessed equal to the valid samples left at the front after the shift below.
	unprocessed -= processed;
	totalProcessed += processed;

    if( !quiet ) updateMax( processed );

	outputData.uncast( output, true );
	outputFile.write( outputData, processed );

	// move back unprocessed elements
	for( int i = 0, j = processed; i < unprocessed; i++, j++ )
	  input[i] = input[j];

	// After end of data the shift leaves stale copies behind the kept samples; zeroing them keeps
	// later trailing lags padded with zeros.
	if( done ) // if done - zero unwritten input elements
      for( int i = unprocessed, end = unprocessed + processed;
                   i < end; i++ )
          input[i] = 0.0f;

    return processed;
  }

  private int normalizedCorrelation( int toProcess )
  {
    double sum1, sum2, sum3, sum4;
    float impVal;
    int i = 0;
    // Four lags per pass share each impulse value; the test i < toProcess-4 leaves at least one
    // lag, and as many as four, to the scalar loop below. Lag i is the sum of
    // impulse[k]*input[i+k], divided by its window norm.
    while( i < toProcess - 4 ) 
      {
        sum1 = sum2 = sum3 = sum4 = 0;
        int i2 = i;
        int i3 = 0;
        while( i3 < numImpulse )
          {
            impVal = impulse[i3];
            sum1 += input[i2]*impVal;
            sum2 += input[i2+1]*impVal;
            sum3 += input[i2+2]*impVal;
            sum4 += input[i2+3]*impVal;
            i3++; i2++;
          }
        output[i] = (float)(sum1/(double)inNormFactors[i]);
        output[i+1] = (float)(sum2/(double)inNormFactors[i+1]);
        output[i+2] = (float)(sum3/(double)inNormFactors[i+2]);
        output[i+3] = (float)(sum4/(double)inNormFactors[i+3]);
        i+=4;
      }

    while( i < toProcess) 
      {
        sum1 = 0;
        int i2 = i;
        int i3 = 0;
        while( i3 < numImpulse )
          {
            sum1 += input[i2]*impulse[i3];
            i3++; i2++;
          }
        output[i] = (float)sum1/inNormFactors[i];
        i++;
      }
    return toProcess;
  }

  private int correlation( int toProcess )
  {
  int i, i2, i3;
  double sum1, sum2, sum3, sum4;
  float impVal;
  int unroll = 4;

    // Samples are interleaved real/imaginary pairs and each term is a plain complex product of
    // input and impulse; the unrolled pass computes lags i and i+1 with one input cursor stepping
    // one pair per impulse pair.
    if( complexIn && complexImp )
      {
        i = 0;
        while( i < toProcess - unroll )
          {
            sum1 = sum2 = sum3 = sum4 = 0;
            i3 = 2*i;
            i2 = 0;
            while( i2 < 2*numImpulse )
              {
                float impVal1 = impulse[i2];
                float impVal2 = impulse[i2+1];
                float in1 = input[i3];
                float in2 = input[i3+1];
                sum1 += in1*impVal1 - in2*impVal2;
                sum2 += in1*impVal2 + in2*impVal1;
                i3+=2;
                in1 = input[i3];
                in2 = input[i3+1];
                sum3 += in1*impVal1 - in2*impVal2;
                sum4 += in1*impVal2 + in2*impVal1;
                i2+=2;
              }
            output[2*i] = (float)sum1;
            output[2*i+1] = (float)sum2;
            output[2*i+2] = (float)sum3;
            output[2*i+3] = (float)sum4;
            i+=2;
          }

        while( i < toProcess) 
          {
            sum1 = sum2 = 0;
            i3 = 2*i;
            i2 = 0;
            while( i2 < 2*numImpulse )
              {
                float impVal1 = impulse[i2];
                float impVal2 = impulse[i2+1];
                float in1 = input[i3];
                float in2 = input[i3+1];
                sum1 += in1*impVal1 - in2*impVal2;
                sum2 += in1*impVal2 + in2*impVal1;
                i2+=2; i3+=2;
              }
            output[2*i] = (float)sum1;
            output[2*i+1] = (float)sum2;
            i++;
          }
        return toProcess;
      }
    else if( complexIn || complexImp )
      {
      }

    i = 0;
    while( i < toProcess - unroll ) 
      {
        sum1 = sum2 = sum3 = sum4 = 0;
        i2 = i;
        i3 = 0;
        while( i3 < numImpulse )
          {
            impVal = impulse[i3];
            sum1 += input[i2]*impVal;
            sum2 += input[i2+1]*impVal;
            sum3 += input[i2+2]*impVal;
            sum4 += input[i2+3]*impVal;
            i3++; i2++;
          }
        output[i] = (float)sum1;
        output[i+1] = (float)sum2;
        output[i+2] = (float)sum3;
        output[i+3] = (float)sum4;
        i+=unroll;
      }

    while( i < toProcess) 
      {
        sum1 = 0;
        i2 = i;
        i3 = 0;
        while( i3 < numImpulse )
          {
            sum1 += input[i2]*impulse[i3];
            i3++; i2++;
          }
        output[i] = (float)sum1; 
        i++;
      }
    return toProcess;
  }

  private void updateMax( int processed )
  {
  float temp;

    for( int i = 0; i < processed; i++ )
      if( ( temp = output[i] ) > max ) 
	  {
	    max = temp;
        // totalProcessed-processed is the chunk's first lag; adding the output start in samples
        // gives the abscissa, e.g. -99 for the first lag with outXStart -99 and delta 1. Since max
        // starts at 0, only positive peaks are recorded.
        maxIndex = totalProcessed-processed+i+(int)Math.round(outXStart/in1File.getXDelta());
	  }
  }

  // sliding-window norm of the input section under the impulse
  private void getNormalizationFactors( int toProcess )
  {
    // j leads i by one window, so each step drops input[i] and adds input[j] to the running sums.
    int j = numImpulse;
    double sum = 0, sumsquared = 0;
    for( int i = 0; i < numImpulse; i++ ) 
      {
        double temp = input[i];
        sum += temp;
        sumsquared += temp*temp;
      }

    int i = 0;
    while( i < toProcess )
	  {
        double temp = sum/numImpulse;
        // Sum of squares minus sum squared over n is the energy about the window mean; for a
        // window [1,3] it is 10-8=2, giving a factor of about 1.414. A zero result is stored as 1
        // so the division in the kernels stays defined.
        temp = sumsquared - sum*temp;
        temp = Math.sqrt( temp );
        inNormFactors[i] = (temp==0.0)?1.0f:(float)temp;
        temp = input[i];
        double temp2 = input[j];
        sum += temp2 - temp;
        sumsquared += temp2*temp2 - temp*temp;
        i++; j++;
      }
  }
}
