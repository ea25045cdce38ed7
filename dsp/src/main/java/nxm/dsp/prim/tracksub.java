package nxm.dsp.prim;

import nxm.dsp.lib.Complex;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

/*
This prim is used to extract one of possibly several signals from its 
spectrum

 /input: complex data
 /output: complex signal with narrowed spectrum and time-varying frequency
*/
public class tracksub extends Primitive
  {
  private DataFile in, out, trakfile, phasefile;
  private Data din, dout, dtrakout, dphaseout;

  private static final int L_BBUF=262144;
  private static final int MAXLEN=32768;
  private static final int LENGTH_MAX=4219;
  private static final int NFILT_MAX=128 + 384;
  private static final int LFILT_MAX=127;
  private static final int NCOEF = 7;
  private static final float COEF[] = 
      {
      0.0f, 1.087806f, 1.199617f, 0.461974f,
      0.020253f, 0.001069f,-0.000654f, 0.000232f
      };
  private static final float TWOPI = 6.2831853f;
  private static final double DTWOPI = 6.2831853071795864769;
  private static final int REAL=0;
  private static final int IMAG=1;

  private boolean trakout, phaseout;
  private int ngot, start1=1, incr, length, numout, decfact, nleft2, nget, 
              istart, lfilt, nfilt, subfact, lastout, leninv;
  private int nleft1=0;
  private float xout, substep, phasestep, predict_phase;

  private float[] filtf, gain, gain2, trakfreq, trakphase;
  private int nleft3, pstart, subsamp, pstart1, pstart2, nout;
  /**
   * All arrays here are 1-based and slot 0 is unused; the last index of a two-level array is REAL
   * or IMAG.
   */
  private float bpf[][], decdata[][], carrdec[][], carrdecbuf[][];
  private float bpfbank[][][], bpfinv[][];
  private float carrier[][]=new float[MAXLEN][2];

  /**
   * Holds one block of input, 1-based: the length-1 samples carried over from the last block, then
   * the new samples.
   */
  float c8buf1[][]=new float[MAXLEN+1][2];
  float c8buf3[][]=new float[MAXLEN+1][2];


  public int open()
    { in = MA.getDataFile("IN","1000","CF",0);
    out = MA.getDataFile("OUT",in,0);

    float fc=(float )MA.getD("FC"),range=(float )MA.getD("RANGE");
    double bw=MA.getD("BW");
    subfact=(int )Math.round(MA.getD("SUBFACTOR"));
    subsamp=(int )Math.round(MA.getD("SAMPFACTOR"));
    // After the phase is divided by subfact it is only known up to a multiple of this step.
    substep=TWOPI/subfact;
    // range/bw=10 gives 40 filters. NFILT_MAX=512 means range can be at most 128*bw.
    nfilt=Math.max((int )Math.round((4.0*range)/bw),1);
    if(nfilt>NFILT_MAX) M.error("Range exceeds 128*bw");


//
//     Preprocessing of input parameters
//

    in.open();
    in.getType();
    int x_units1=in.getXUnits();
    double x_start1=in.getXStart(),x_delta1=in.getXDelta(),
           size1=in.getSize();

// Design the lowpass filter that picks out the main lobe of the 
// modified Slepian window. 
// "length" is a guess of the shortest filter that only
// contains the mainlobe.

    int lhalf=(int )Math.round(2.107/(range*x_delta1));
    length=lhalf*2+1;
    if(length>LENGTH_MAX)
      { length=LENGTH_MAX; decfact=Math.round(LENGTH_MAX/5.9f); }
    else
      decfact=(int )Math.round(1.0/(range*1.4*x_delta1));
    // Rounds down to even, so 7 becomes 6.
    decfact=(decfact/2)*2;	// decimation factor should be even
    // pstart is where the first full filter window ends within a decimation period. With
    // length=101 and decfact=30, pstart=10.
    pstart=(length-1)%decfact;
    pstart1=pstart+1;
    pstart2=pstart+2;

    predict_phase=0.0f;
    // Carrier phase advance per decimated sample, already divided by subfact. It is reduced modulo
    // 2*pi in double before the cast so the float keeps its precision.
    phasestep=(float )((x_delta1*fc*substep*decfact)%DTWOPI);

    if(size1<length)
      M.error("Data file too short for impulse response file");
    // Sizes a block so it fits c8buf1. With length=101 and decfact=30: xout=32668/30=1088.93,
    // numout=1088, incr=32640, nget=32740.
    xout=(MAXLEN-length+1.0f)/decfact;
    numout=(int )xout;

    incr=numout*decfact;
    nget=incr+length-1;
    ngot=nget;
    nleft1=0;


// inputs decimated by "decfact" in the cross-correlation bank filtering
    double x_delta3=x_delta1*decfact;

    float lowlim=fc-range/2.0f, hilim=fc+range/2.0f;

//
// Design the filter bank: complex exponentials spread over the range,
// tapered by a cosine window
//

    int ndelay=(int )Math.round(0.5935/(x_delta3*bw)) - 1;
    lfilt=ndelay*2+1;
    if(lfilt>LFILT_MAX) M.error("Bank filters too long");

    float window[]=new float[lfilt+1];
    for(int i=1;i<=lfilt;i++)
      window[i]=(float )Math.cos((i-ndelay-1)*Math.PI/lfilt);

//  Finally, filter center frequencies and locations are defined.

    filtf=new float[nfilt+1];
    // Guards the spacing division when nfilt=1, which puts the single filter at lowlim.
    int tempMax=Math.max(nfilt-1,1), tempLim=lfilt-1;
    float limDiff=hilim-lowlim, tempProduct=(float )(TWOPI*x_delta3);
    Complex cnum1 = new Complex(), cnum2 = new Complex();
    bpfbank=new float[nfilt+1][lfilt+1][2];
    for(int i=1;i<=nfilt;i++)
      { float filtfreq=lowlim+((i-1)*limDiff)/tempMax;
      filtf[i]=filtfreq;
      float beta=-filtfreq*tempProduct;
      for(int j=0;j<=tempLim;j++)
        { float phase=(j-ndelay)*beta;
        cnum1.real = (float )Math.cos(phase);
        cnum1.imag = (float )Math.sin(phase);
        Complex.mult(cnum1.real,cnum1.imag,window[j+1],cnum1);
        bpfbank[i][j+1][REAL]=cnum1.real;
        bpfbank[i][j+1][IMAG]=cnum1.imag;
        }
      }

//  Initiate some variables for use in calc 
    nleft2=0; istart=1; nleft3=0;

//     Output file geometry and optional tracking outputs

    out.setXDelta(x_delta1*subsamp);
    int bias=length-1+ndelay*decfact-pstart;
    out.setXStart(x_start1+x_delta1*bias);
    out.setSize((((int )(size1-length+1.0)/decfact+1)-2*ndelay-(length-1)/decfact)*decfact/subsamp);
    out.open();
    String name3=MA.getS("TRACKOUT"), name4=MA.getS("DECPHASE");
    // An empty file name turns the optional output off.
    trakout= !name3.equals(""); phaseout= !name4.equals("");
    if(trakout)
      {
      trakfile=MA.getDataFile("TRACKOUT","1001","SF",0);
      trakfile.setXDelta(x_delta3);
      trakfile.setXStart(x_start1-x_delta1*(0.5*(length-1)+ndelay*decfact));
      trakfile.setXUnits(x_units1);
      trakfile.setSize((int )((size1+pstart-length+1.0)/decfact)-2*ndelay);
      trakfile.open();
      dtrakout=trakfile.getDataBuffer(4096);
      }
    if(phaseout)
      {
      phasefile=MA.getDataFile("DECPHASE","1001","SF",2);
      phasefile.setXDelta(x_delta3);
      phasefile.setXStart(x_start1-x_delta1*(0.5*(length-1)+ndelay*decfact));
      phasefile.setXUnits(x_units1);
      phasefile.setSize((int )((size1+pstart-length+1.0)/decfact)-2*ndelay);
      phasefile.open();
      dphaseout=phasefile.getDataBuffer(4096);
      }


//  Design the lowpass filter and shift it to fc to form the bandpass filter.
//
    float lpf[]=new float[length+1];
    for(int k=1;k<=length;k++)
      { float tk=k-length/2.0f-0.5f;
        float sum=0.0f;
        for(int i=1;i<=NCOEF;i++)
          sum = (float )(sum+COEF[i]*Math.cos(Math.PI*(2*i-1)*tk/length));
      lpf[k]=(2.0f*sum)/length;
      }

    bpf=new float[length+1][2];
    float beta=(float )(TWOPI*fc*x_delta1);
    for(int i=1;i<=length;i++)
      { float phase=(i-1)*beta;
      cnum1.real = (float )Math.cos(phase);
      cnum1.imag = (float )Math.sin(phase);
      Complex.mult(cnum1.real,cnum1.imag,lpf[i],cnum2);
      bpf[i][REAL]=cnum2.real;
      bpf[i][IMAG]=cnum2.imag;
      }

//  Compute the gain (response) of each filter 
//
    gain=new float[nfilt+1];
    Complex cnumsum = new Complex();
    for(int i=1;i<=nfilt;i++)
      { beta=(float )(filtf[i]*TWOPI*x_delta1);
      cnumsum.real = 0.0f;
      cnumsum.imag = 0.0f;
      for(int j=1;j<=length;j++)
        { float phase=-(j-1)*beta;
        cnum1.real = (float )Math.cos(phase);
        cnum1.imag = (float )Math.sin(phase);
        Complex.mult(cnum1.real,cnum1.imag,bpf[j][REAL],bpf[j][IMAG],cnum2);
        Complex.add(cnum2.real,cnum2.imag,cnumsum.real,cnumsum.imag,cnumsum);
        }
      gain[i]=Complex.cabs(cnumsum.real,cnumsum.imag);
      }


//  Inverse (interpolating) filter, time-reversed and scaled by decfact.
    bpfinv= new float[length+1][2];
    leninv=length;
    beta=(float )(TWOPI*fc*x_delta1/subfact);
    for(int i=1;i<=leninv;i++)
      { float phase=(1-i)*beta;
      int index=leninv-i+1;
      cnum1.real = (float )Math.cos(phase);
      cnum1.imag = (float )Math.sin(phase);
      // Scaling by decfact makes up for the amplitude lost to decimation. gain2 divides it back
      // out.
      Complex.mult(cnum1.real,cnum1.imag,decfact*lpf[i],cnum2);
      bpfinv[index][REAL]=cnum2.real;
      bpfinv[index][IMAG]=cnum2.imag;
      }


//  Compute the gain (response) of each filter 
//
    gain2=new float[nfilt+1];
    for(int i=1;i<=nfilt;i++)
      { beta=(float )(-filtf[i]*TWOPI*x_delta1/subfact);
      cnumsum.real = 0.0f;
      cnumsum.imag = 0.0f;
      for(int j=1;j<=length;j++)
        { float phase=(j-1)*beta;
        cnum1.real = (float )Math.cos(phase);
        cnum1.imag = (float )Math.sin(phase);
        Complex.mult(cnum1.real,cnum1.imag,bpfinv[j][REAL],bpfinv[j][IMAG],cnum2);
        Complex.add(cnumsum.real,cnumsum.imag,cnum2.real,cnum2.imag,cnumsum);
        }
      gain2[i]=Complex.cabs(cnumsum.real,cnumsum.imag)/decfact;
      }

    // The first read fills the whole nget. Later reads are length-1 shorter because calc keeps
    // that overlap.
    din=in.getDataBuffer(nget,(byte )'F');
    dout=out.getDataBuffer(MAXLEN);
    decdata=new float[LENGTH_MAX+1][2];
    carrdec=new float[LENGTH_MAX+1][2];
    carrdecbuf=new float[LENGTH_MAX+1][2];
    return 0;
    }

  public int process()
    { ngot=in.read(din,nget);
    // 0 samples ends processing (-1), and a negative count returns 9.
    if(ngot==0)
      return -1;
    else if(ngot<0)
      return 9;

    calc();

//  Output frequency tracking and phase info

    if(trakout)
      { dtrakout=trakfile.getDataBuffer(lastout);
      float trakbuf[]=dtrakout.castF(false);
      int count=1;
      // trakfreq is 1-based, while the output buffer is 0-based.
      for(int i=0;i<lastout;i++)
        trakbuf[i]=trakfreq[count++];
      dtrakout.uncast(trakbuf,true);
      trakfile.write(dtrakout);
      }
    if(phaseout)
      { dphaseout=phasefile.getDataBuffer(lastout);
      float phasebuf[]=dphaseout.castF(false);
      int count=1;
      for(int i=0;i<lastout;i++)
        phasebuf[i]=trakphase[count++];
      dphaseout.uncast(phasebuf,true);
      phasefile.write(dphaseout);
      }

    float outbuf[]=dout.castF(false);
    int count=0;
    for(int i=1;i<=nout;i++)
      { outbuf[count++]=carrier[i][REAL];
      outbuf[count++]=carrier[i][IMAG];
      }
    dout.uncast(outbuf,true);
    out.write(dout,nout);
    return 0;
    }

  public int close()
    { in.close(); out.close();
    if(trakout) trakfile.close();
    if(phaseout) phasefile.close();
    return 0;
    }


/*   Processes one buffer of input: decimating bandpass filter, filter-bank
     frequency tracking and interpolation of the carrier.
     c8buf3 is closely related to decdata
*/
  private void calc()
    { Complex cnum1=new Complex();
    float inputWork[]=din.castF(true);
    // New samples go after the carried-over samples.
    int j=nleft1+1;
    try
      { for(int i=0;i<ngot*2;i+=2)
        { c8buf1[j][REAL]=inputWork[i];
        c8buf1[j][IMAG]=inputWork[i+1];
        j++;
        }
      }
    catch(ArrayIndexOutOfBoundsException ex)
      { System.out.println("j = "+j+" nleft1 = "+nleft1); System.exit(0); return; }
    din.uncast(inputWork,false);

    nleft1=nleft1+ngot;
    if(start1==1)
      { start1=incr+length; nget=nget-(length-1); ngot=ngot-(length-1); }
    else
      start1=start1+incr;
    // A short read is the last block, so numout is recomputed from what arrived.
    if(ngot!=nget)
      { numout=(int )((float )ngot/decfact);
      if(xout!=(int )xout) numout=numout+1;
      }

/*    perform cross-correlation and rebuild into complex data
 */
    int joff1=0;
    Complex cnumsum=new Complex();
    for(int i=1;i<=numout;i++)
      { cnumsum.real = 0.0f;
      cnumsum.imag = 0.0f;
      for(j=1;j<=length;j++)
        { Complex.mult(c8buf1[joff1+j][REAL],c8buf1[joff1+j][IMAG],bpf[length+1-j][REAL],bpf[length+1-j][IMAG],cnum1);
        Complex.add(cnumsum.real,cnumsum.imag,cnum1.real,cnum1.imag,cnumsum);
        }
      joff1=joff1+decfact;
      c8buf3[i][REAL]=cnumsum.real;
      c8buf3[i][IMAG]=cnumsum.imag;
      }
    // Keeps the last length-1 inputs, shifted down by incr, as the history for the next block.
    nleft1=length-1;
    for(int i=1;i<=nleft1;i++)
      { c8buf1[i][REAL]=c8buf1[i+incr][REAL];
      c8buf1[i][IMAG]=c8buf1[i+incr][IMAG];
      }

//     Move leftover stuff from previous call to beginning of decdata
//
    for(int i=1;i<=nleft2;i++)
      { decdata[i][REAL]=decdata[i+istart-1][REAL];
      decdata[i][IMAG]=decdata[i+istart-1][IMAG];
      }
    istart=1;
    for(int i=1;i<=numout;i++)
      { decdata[nleft2+i][REAL]=c8buf3[i][REAL];
      decdata[nleft2+i][IMAG]=c8buf3[i][IMAG];
      }
    nleft2=nleft2+numout;
    int nextout=1;
    float fsave=0.0f; int imax=0;
    Complex csave=new Complex();


// 	Here comes the heart of the algorithm. For each piece of size lfilt
//      of the decimated data, "decdata", we cross-correlate with the 
//      filter bank and keep the largest gain-normalized response.
//      Its filter gives the tracked frequency and its phase the
//      carrier phase.
//

    trakfreq=new float[LENGTH_MAX+1];
    trakphase=new float[LENGTH_MAX+1];
    // Each tracked sample needs lfilt decimated samples and advances by one. The loop stops with
    // lfilt-1 left over for the next call.
    while(nleft2>=lfilt)
      { float cmax=0.0f;
      for(int i=1;i<=nfilt;i++)
        { cnumsum.real = 0.0f;
        cnumsum.imag = 0.0f;
        for(j=0;j<=lfilt-1;j++)
          { Complex.mult(decdata[istart+j][REAL],decdata[istart+j][IMAG],bpfbank[i][j+1][REAL],bpfbank[i][j+1][IMAG],cnum1);
          Complex.add(cnumsum.real,cnumsum.imag,cnum1.real,cnum1.imag,cnumsum);
          }
        // Dividing by gain lets filters with different passband responses be compared on equal
        // terms.
        Complex.divide(cnumsum.real,cnumsum.imag,gain[i],cnumsum);
        float cmag=Complex.cabs(cnumsum.real,cnumsum.imag);
        if(cmag>cmax)
          { cmax=cmag;
          csave.real = cnumsum.real;
          csave.imag = cnumsum.imag;
          fsave=filtf[i];
          imax=i;
          }
        }


//  The phase divided by subfact is ambiguous by a multiple of substep.
//  The multiple is chosen to bring it closest to the phase predicted
//  from the previous sample:
//
//    old phase + phasestep + substep*n = predicted phase
//

      float crphase=(float )Math.atan2(csave.imag+1.e-30, csave.real)/subfact;
      // With subfact=4, substep=1.5708. crphase=0.3 and predict_phase=1.9 give round(-1.02)=-1, so
      // crphase becomes 1.87.
      int iadjust=Math.round((crphase-predict_phase)/substep);
      crphase=crphase-iadjust*substep;
      // Java's % keeps the sign of the dividend, so this can be negative.
      predict_phase=(crphase+phasestep)%TWOPI;


      // Checked before gain2 is used as a divisor.
      if(gain2[imax]==0.0f) M.error("Zero gain");
      cnum1.real = (float )Math.cos(crphase);
      cnum1.imag = (float )Math.sin(crphase);
      Complex.divide(cnum1.real,cnum1.imag,gain2[imax],cnum1);
      carrdec[nextout][REAL]=cnum1.real;
      carrdec[nextout][IMAG]=cnum1.imag;
      if(trakout) trakfreq[nextout]=fsave; 
      // Stored in cycles rather than radians.
      if(phaseout) trakphase[nextout]=crphase/TWOPI;
      nextout++;
      nleft2--; istart++;
      }

// 	If possible, start low pass filtering to give one sample of the 
//      carrier for each "decfact" samples of extract data.
//

    lastout=nextout-1;
    int L=leninv;
    // ntaps=ceil(length/decfact). 101/30 gives 4.
    int ntaps=(length+decfact-1)/decfact;
    for(int i=1;i<=lastout;i++)
      { carrdecbuf[i+nleft3][REAL]=carrdec[i][REAL];
      carrdecbuf[i+nleft3][IMAG]=carrdec[i][IMAG];
      }
    nleft3=nleft3+lastout;
    // Only positions with ntaps samples of history can be interpolated. ntaps-1 samples are held
    // back.
    int ndo=nleft3-(ntaps-1);
    if(ndo>0)
      { for(int i=1;i<=ndo*decfact+pstart;i++)
        { carrier[i][REAL]=0.0f;
        carrier[i][IMAG]=0.0f;
        }
      for(int k=1;k<=ndo;k++)
        { int kus=(k-1)*decfact;
        // Starts at the first phase in this period that lies on the subsamp output grid. Only
        // those phases are computed.
        int jstart=(subsamp-kus%subsamp)%subsamp+1;
        for(int i=1;i<=ntaps;i++)
          { int jks=(jstart+kus-1)/subsamp+1;
          // Phases up to pstart1 use all ntaps taps. Phases after that, in the second loop, start
          // from tap 2 because tap 1 has no coefficient there.
          for(j=jstart;j<=pstart1;j+=subsamp)
            { int index=L-pstart1+j-(i-1)*decfact;
            Complex.mult(carrdecbuf[i+(k-1)][REAL],carrdecbuf[i+(k-1)][IMAG],bpfinv[index][REAL],bpfinv[index][IMAG],cnum1);
            Complex.add(carrier[jks][REAL],carrier[jks][IMAG],cnum1.real,cnum1.imag,cnum1);
            carrier[jks][REAL]=cnum1.real;
            carrier[jks][IMAG]=cnum1.imag;
            jks++;
            }
          }
        jstart=pstart2+(subsamp-(pstart2+kus-1)%subsamp)%subsamp;
        for(int i=2;i<=ntaps;i++)
          { int jks=(jstart+kus-1)/subsamp+1;
          for(j=jstart;j<=decfact;j+=subsamp)
            { int index=L-pstart1+j-(i-1)*decfact;
            Complex.mult(carrdecbuf[i+(k-1)][REAL],carrdecbuf[i+(k-1)][IMAG],bpfinv[index][REAL],bpfinv[index][IMAG],cnum1);
            Complex.add(carrier[jks][REAL],carrier[jks][IMAG],cnum1.real,cnum1.imag,cnum1);
            carrier[jks][REAL]=cnum1.real;
            carrier[jks][IMAG]=cnum1.imag;
            jks++;
            }
          }
        }
      // Number of subsampled carrier samples this call produced.
      nout=(pstart+nleft3*decfact-length)/subsamp+1;
      nleft3=nleft3-ndo;
      for(int i=1;i<=nleft3;i++)
        { carrdecbuf[i][REAL]=carrdecbuf[i+ndo][REAL];
        carrdecbuf[i][IMAG]=carrdecbuf[i+ndo][IMAG];
        }
      }
    }
  }
