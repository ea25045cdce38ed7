/*
 * Generates test records for a plot of points and ellipses. open() reads the switches, builds a
 * record layout in which optional FLAG, NOTE and SYMBOL fields shift the later byte offsets, and
 * opens OUT with a start time, delta and frame. process() picks each latitude and longitude by
 * quadrant cycle, diagonal step, random spread or a slowly wandering snake, then packs fixed
 * ellipse values, a name and a color. It writes up to xfer records per call, paced by the rate
 * when /RT is set. resetPlot() separately starts a thread that keeps swapping a plot's data for
 * one random circle until close() clears the shared running flag.
 */
package nxm.sys.test;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.libg.Feature;
import nxm.sys.libg.MPlot;
import nxm.sys.prim.plot;

public class plotellipsetester extends Primitive {
    
    private DataFile outFile;
    private Data outData;
    private boolean rt;
    private String rframe;
    private double tdelta;
    private double tnext;
    
    private double size;
    private long offset;
    private double[] pos;
    private double[] elps;
    
    private boolean byQuadrants; 
    private boolean diagonal = false;
    private double lat = 0, lon = 0;
    
    private static final int HALF_LAT_RANGE = MPlot.LATITUDE_RANGE  / 2;
    private static final int HALF_LON_RANGE = MPlot.LONGITUDE_RANGE / 2;
    /**
     * Mode codes 0 to 3 are the quadrants cycled by /BQ, 4 is the diagonal step, 6 is the snake,
     * and 5 falls to the default random spread.
     */
    private static final int NW_QUADRANT = 0;
    private static final int NE_QUADRANT = 1;
    private static final int SW_QUADRANT = 2;
    private static final int SE_QUADRANT = 3;
    private static final int NUM_QUADRANTS = 4;
    private static final int DIAGONAL = 4;
    private static final int RANDOM = 5;
    private static final int SNAKE = 6;
    private int quadrant;
    private byte color;
    private String directColor;
    
    private boolean noFlags;
    
    private String noteModeType = "";
    private char noteMode = '0';
    private char noteType = 'A';
    
    private boolean useSymbols = false;
    private String symbolName = "";
    
    private static final String NOTE_A = "__note_";
    private String note = "";
    
    private double timeAdjustment = 0;
    
    private boolean outOfBounds;
    /**
     * Static, so it is shared by every instance and by the thread started in resetPlot().
     */
    private static boolean running; 
    
    // Settings for snake
    private boolean isSnake;
    private int snakeRepeat = 0;
    private static final int NUM_SNAKE_REPEATS = 5;
    /**
     * Snake directions are chosen at random when the object is built and flip only when latitude
     * reaches a pole.
     */
    private boolean snakeAddLat = Math.random() > 0.5;
    private boolean snakeAddLon = Math.random() > 0.5;

    
    @Override
    public int open(){
        size  = MA.getD( "ELEM", 32768.0 );
        rframe = MA.getS("RF","ECR");
        rt = MA.getState("/RT" );
        // The delta is the inverse of the rate, so /RATE 4 gives 0.25 seconds per record.
        tdelta = 1/MA.getD("/RATE", 1 );
        xfer = MA.getL("/TL", 1);
        tnext = 0;
        outFile = MA.getDataFile("OUT");
        color = MA.getB("/COLOR", Byte.valueOf("2"));
        directColor = MA.getS("/DIRECTCOLOR", "GREEN");
 

        noteModeType = MA.getS( "/NOTEMODETYPE", "0A" );
        noteMode = noteModeType.charAt(0);
        // The note type becomes Z only when the second character is Z; otherwise it stays A.
        if(noteModeType.length() > 1 && noteModeType.charAt(1) == 'Z') noteType = 'Z';

        if( noteMode != -1 && ("SCVQMTA".indexOf( noteMode ) >= 0 || "123456789X".indexOf( noteMode ) >=0) )createNote();
        
        useSymbols = MA.isPresent("/SYMBOL");
        if(useSymbols)symbolName = MA.getS("/SYMBOL", "CROSS");
        
        // Optional start time; the offset from now is subtracted from the current time in process()
        String timeString = MA.getS("/STARTTIME", "");
        Time startTime = Time.currentTime();
        if(!timeString.isEmpty()){
        	startTime = new Time( timeString );
        	timeAdjustment = (Time.currentTime().getSec() - startTime.getSec());
        }
        
        pos = new double[3];
        elps = new double[3];
        
        byQuadrants = MA.getState("/BQ");
        // /DIAGONAL is read only when /BQ is off, and /SNAKE below overrides both.
        if(!byQuadrants) diagonal = MA.getState("/DIAGONAL");
        
        if(byQuadrants){
        	quadrant = NW_QUADRANT;
        }else{
        	quadrant = diagonal ? DIAGONAL: RANDOM;
        }
        
        isSnake = MA.getState("/SNAKE");
        
        if(isSnake){
        	quadrant = SNAKE;
        	lat = randomLat();
        	lon = randomLon();
        }
        
        noFlags = MA.getState("/NOFLAGS");
        outOfBounds = MA.getState("/OUTOFBOUNDS");        
        
        // The NOTE component exists only when createNote() produced text. The component order
        // matches the packing offsets: POS at 0, ELPS at 24, NAME at 48, COLOR at 64, FLAG at 80,
        // then NOTE and SYMBOL.
        String noteComponent =  note.isEmpty() ? "" : ",NOTE/"+noteMode+""+noteType+"/0/0";
        String flagComponent = noFlags ? "" : ",FLAG/8B/0/0";
        String symbolComponent = !useSymbols ? "" : ",SYMBOL/2A/0/0";
        outFile.setComponents("POS/VD/6/5,ELPS/VD/0/0,NAME/2A/0/0,COLOR/2A/0/0"+flagComponent+noteComponent+symbolComponent);
        outFile.setSize(size);
        outFile.open( 2 );
        outFile.setTime( startTime );
        outFile.setDelta( tdelta );
        outFile.setReferenceFrame( rframe );
        outData = outFile.getDataBuffer(1);

        return 0;
    }

    @Override
    public int process() {
        int status = 0;
        double time = Time.current() - timeAdjustment;
        // In real time mode, a call that comes before tnext writes nothing and returns -1.
        if ( rt && time < tnext) status = -1;
        else {
        	
        	double lat1, lon1;
        	double lat2, lon2;
        	
        	// Each record takes lat = random*lat1 - lat2. In NW this gives lat in [0,70) and lon
        	// in (-180,0]. The default gives [-70,70) and [-180,180), or [-85,85) and [-190,190)
        	// with /OUTOFBOUNDS. For the diagonal, lat1 and lon1 are step sizes.
        	switch(quadrant){
        	case NW_QUADRANT:
        		lat1 = outOfBounds ? 85 : 70;
        		lon1 = outOfBounds ? -190 : -180;
        		lat2 = lon2 = 0.0;
        		break;
        	case NE_QUADRANT:
        		lat1 = outOfBounds ? 85  : 70;
        		lon1 = outOfBounds ? 190 : 180;
        		lat2 = lon2 = 0.0;
        		break;
        	case SW_QUADRANT:
        		lat1 = outOfBounds ? -85 : -70;
        		lon1 = outOfBounds ? -190 : -180;
        		lat2 = lon2 = 0.0;
        		break;
        	case SE_QUADRANT:
        		lat1 = outOfBounds ? -85 : -70;
        		lon1 = outOfBounds ? 190 : 180;
        		lat2 = lon2 = 0.0;
        		break;
        	case DIAGONAL:
        		lat1 = 1;
        		lon1 = 2;
        		lat2 = lon2 = 0.0;
        		break;
        	case SNAKE:
        		lat2 = lon2 = lon1 = lat1 = 0.0;
        		break;
    		default:
        		lat1 = outOfBounds ? 170 : 140;
        		lon1 = outOfBounds ? 380 : 360;
        		
        		lat2 = outOfBounds ? 85 : 70;
        		lon2 = outOfBounds ? 190 : 180;
        		break;
        	}
        	
        	// The quadrant advances 0, 1, 2, 3, 0 per call, after that call's ranges are fixed, so
        	// every record in one call shares a quadrant.
        	if(byQuadrants){
        		quadrant = (quadrant+1) % NUM_QUADRANTS;
        	}
        	
            for ( int i = 0; i < xfer && offset < size ; i++ ) {
            	
            	if(quadrant == SNAKE){
            		if(isSnake){       
            			// The snake moves only on every fifth record, when the counter wraps 4 to
            			// 0, by up to half a degree in its current direction.
            			snakeRepeat = (snakeRepeat + 1) % NUM_SNAKE_REPEATS;
            			if(snakeRepeat == 0){
            				lat += snakeAddLat ? Math.random() *  .5 : Math.random() * -.5;
            				lon += snakeAddLon ? Math.random() *  .5 : Math.random() * -.5;
            			}
            		}    
            		
            		// Latitude is clamped at ±90 and reverses direction, while longitude wraps
            		// from one side of ±180 to the other.
            		if( lat > 90 ){
            			lat = 90;
            			snakeAddLat = !snakeAddLat;
            		}else if( lat < -90){
            			lat = -90;
            			snakeAddLat = !snakeAddLat;         		
            		}
            		
            		if( lon > 180 ){
            			lon = -180;
            		} else if( lon < -180){
            			lon = 180;
            		}         		
            		
            	}else if(quadrant != DIAGONAL){
            		lat = Math.random()*lat1 - lat2;
            		lon = Math.random()*lon1 - lon2;            	
            	}else { 
            		// Diagonal
            		lat = (lat + HALF_LAT_RANGE + lat1)%MPlot.LATITUDE_RANGE - HALF_LAT_RANGE;
                	lon = (lon + HALF_LON_RANGE + lon1)%MPlot.LONGITUDE_RANGE - HALF_LON_RANGE;
            	}
                
                outData.packD(0, 0d);                
                outData.packD(8, lat);
                outData.packD(16, lon);
       
                outData.packD(24, 30000.);
                outData.packD(32, 7000.);
                outData.packD(40, 45.);

                outData.packS(48, 16, "POINT_"+offset);
                outData.packS(64, 16, directColor);
                
                if(!noFlags) {
                	outData.packB(80,(byte)0); outData.packB(81,(byte)0); outData.packB(82,color);
                	outData.packB(83,(byte)2); outData.packB(84,Byte.valueOf("-9")); outData.packB(85,(byte)1);
                	outData.packB(86,(byte)4); outData.packB(87,(byte)4);
                }
                
                // Without flags every later field starts 8 bytes earlier, at 80 instead of 88.
                int symbolStart = noFlags ? 80 : 88;
                if(!note.isEmpty()){              
                	int noteStart = noFlags ? 80 : 88;
                    // The note's byte length is the mode's element count times the type's bytes
                    // per element, and the symbol follows right after it.
                    int len = Data.getSPA(noteMode) * Data.getBPS(noteType);
                    outData.packS(noteStart, len, note);
                    symbolStart = noteStart + len;
                }
                
                if(useSymbols){
                	outData.packS(symbolStart, 16, symbolName);
                }
                
                outFile.write( outData );
                offset++;
            }
            // The first call sets tnext one delta after now. Later calls advance it by one delta
            // per record in the batch.
            if ( tnext == 0 )tnext = time + tdelta;
            else tnext += tdelta * xfer;
        }
        return ( offset<size ? status : 9 );
    }

    @Override
    public int close(){
        if(outFile != null)outFile.close();
        // Clearing the static flag ends the loop of any thread started by resetPlot().
        running = false;
        return 0;
    }
    
    /**
     * The thread busy-polls. Each time sleep seconds pass, it clears the plot and adds one red
     * circle at a random spot. X flips sign on every pass, and Y flips sign when the millisecond
     * timestamp is even.
     */
    public static void resetPlot(final plot plot, final int sleep){
    	running = true;
    	final int waitTime = sleep * 1000;
    	Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				int factorX = 1, factorY = 1;
				while(running){
					if((System.currentTimeMillis() - start) > waitTime){
						Table feat = new Table(), line = new Table();
						line.put("Color", "RED");
						
						feat.put("NAME", "FEAT"+start);
						feat.put("TYPE", "Circle");
						feat.put("LINE", line);
						feat.put("X", Math.random() * 180 * factorX);
						feat.put("Y", Math.random() *  90 * factorY);
						feat.put("DX", Math.random() * 20);
						
						plot.MP.clearData();					
						
						if((start % 2) == 0){
							factorY*=-1;
						}
						
						plot.MP.addFeature( new Feature(feat) );
						factorX *= -1;
						start = System.currentTimeMillis();
					}
				}
			}
		});
    	
    	t.start();
    }
    
    
    private void createNote(){
        // The repeat count is the mode's element count, times 32 for type Z. Each repeat appends
        // the prefix plus i%10, so three repeats give "__note_1__note_2__note_3".
        int atypeMultiplier = noteType == 'Z' ? 32 : 1;     
        int repeats = Data.getSPA(noteMode) * atypeMultiplier;

        for(int i = 1; i <= repeats; ++i){
            note += (NOTE_A + i%10);
        }
    }

    /**
     * Uniform in [-177.5, 177.5), kept 2.5 degrees inside the date line.
     */
    public static double randomLon(){
        return Math.random()*355 - 177.5;
    }

    /**
     * Uniform in [-87.5, 87.5), kept 2.5 degrees away from each pole.
     */
    public static double randomLat(){
        return Math.random()*175 - 87.5;
    }

}
