/*
 * Defines integer codes for physical units and for coordinate component types, plus lookup tables
 * that turn a code into names and unit labels. UNITS_INFO and COMP_TYPE_INFO are indexed directly
 * by code, so row n describes code n and unused codes hold null rows. UNITS_ABBR pairs short alias
 * names with the same codes, and the comma lists name codes by position. The exponent arrays form
 * a separate parallel set pairing metric prefix names and letters with powers of ten.
 */
package nxm.sys.inc;

public interface Units {
  /**
   * Counted from one, its seven names line up with codes 1 to 7, for example the fourth name
   * TimeCode is TIMECODE = 4; later codes have no entry here.
   */
  @Deprecated
  public static final String unitsList = "Time,Delay,Frequency,TimeCode,Distance,Speed,Acceleration";
  /**
   * Counted from one, each name sits at its code: Scalar is 1, Geodetic is 6, and the three empty
   * entries hold positions 7 to 9 so that Matrix lands on 10, matching MATRIX.
   */
  public static final String compTypeList =
        "Scalar,Cartesian,Spherical,Cylindric,Ellipsoid,Geodetic,,,,Matrix";

  /**
   * Indexed by component code 0 to 10, each row holding a display name and the constant name; rows
   * 7 to 9 are null pairs keeping row 10 aligned with MATRIX, so a lookup by code must expect null
   * for those gaps.
   */
  @InternalUseOnly("since 3.5.2")
  public static final  String [][] COMP_TYPE_INFO = {
    {"Undefined",       "UNDEFINED"},
    {"Scalar",          "SCALAR"},
    {"Cartesian",       "CARTESIAN"},
    {"Spherical",       "SPHERICAL"},
    {"Cylindric",       "CYLINDRIC"},
    {"Ellipsoid",       "ELLIPSOID"},
    {"Geodetic",        "GEODETIC"},
    {null,null},
    {null,null},
    {null,null},
    {"Matrix",          "MATRIX"}};

  /**
   * UNDEFINED is 0, which is why COMP_TYPE_INFO has an Undefined row while compTypeList, counted
   * from one, has none.
   */
  public static final int UNDEFINED = 0 ;
  public static final int SCALAR    = 1;
  public static final int CARTESIAN = 2;
  public static final int SPHERICAL = 3;
  public static final int CYLINDRIC = 4;
  public static final int ELLIPSOID = 5;
  public static final int GEODETIC  = 6;
  public static final int MATRIX    = 10;

  /**
   * expNames, expAbbr and expValues are read with one shared index, so index 2 gives micro, u and
   * -6, a factor of 10^-6; the three must keep equal length and order, which runs from -12 up to
   * 12 with 0 skipped.
   */
  static public final String expNames[] = { "pico", "nano", "micro", "milli",
      "Kilo", "Mega", "Giga", "Tera" };
  /**
   * Micro is the ASCII letter u, and case separates small from large prefixes: m is milli at index
   * 3, M is Mega at index 5.
   */
  static public final char expAbbr[] = { 'p', 'n', 'u', 'm', 'K', 'M', 'G', 'T' };
  public static final int expValues[] = { -12, -9, -6, -3, 3, 6, 9, 12 };

  /**
   * Each unit code is also its row index in UNITS_INFO, so NONE = 0 selects the first row and a
   * new code needs a row at the same position.
   */
  public static final int NONE = 0;
  /**
   * Names ending in a unit suffix are the primary codes; the short names reuse the same value, so
   * TIME and TIME_S are both 1 and compare equal.
   */
  public static final int TIME_S = 1;
  public static final int TIME = TIME_S;
  public static final int DELAY_S = 2;
  public static final int DELAY = DELAY_S;
  public static final int FREQUENCY_HZ = 3;
  public static final int FREQUENCY = FREQUENCY_HZ;
  public static final int FREQ = FREQUENCY_HZ;
  /**
   * TIMECODE has no suffixed form, and its UNITS_INFO row has a null unit label.
   */
  public static final int TIMECODE = 4;
  public static final int DISTANCE_M = 5;
  public static final int DISTANCE = DISTANCE_M;
  public static final int DIST = DISTANCE_M;
  public static final int SPEED_M_S = 6;
  public static final int SPEED = SPEED_M_S;
  public static final int ACCELERATION_M_S2 = 7;
  public static final int ACCELERATION = ACCELERATION_M_S2;
  public static final int ACCEL = ACCELERATION_M_S2;
  public static final int JERK_M_S3 = 8;
  public static final int JERK = JERK_M_S3;
  public static final int DOPPLER_HZ = 9;
  public static final int DOPPLER = DOPPLER_HZ;
  public static final int DOPPLER_RATE_HZ_S = 10;
  public static final int DOPPLER_RATE = DOPPLER_RATE_HZ_S;
  public static final int ENERGY_J = 11;
  public static final int ENERGY = ENERGY_J;
  public static final int POWER_W = 12;
  public static final int POWER = POWER_W;
  public static final int MASS_G = 13;
  public static final int MASS = MASS_G;
  public static final int VOLUME_L = 14;
  public static final int VOLUME = VOLUME_L;
  public static final int ANG_POWER_DEN_W_STER = 15;
  /**
   * Codes 16 and 18 share the label Integrated power density in UNITS_INFO and differ only in
   * their unit column, W/rad versus W/m.
   */
  public static final int INTEG_POWER_DEN_RAD_W_RAD = 16;
  public static final int SPATIAL_POWER_DEN_W_M2 = 17;
  public static final int INTEG_POWER_DEN_W_M = 18;
  public static final int SPECTRAL_POWER_DEN_W_MHZ = 19;
  /**
   * Codes 20 to 22 and 26 to 28 carry a null unit label in UNITS_INFO.
   */
  public static final int AMPLITUDE = 20;
  public static final int REAL = 21;
  public static final int IMAGINARY = 22;
  /**
   * The three phase codes share the label Phase and are told apart only by the unit column: rad,
   * deg or cycles.
   */
  public static final int PHASE_RAD = 23;
  public static final int PHASE_DEG = 24;
  public static final int PHASE_CYCLES = 25;

  public static final int TEN_LOG = 26;
  public static final int TWENTY_LOG = 27;

  public static final int MAGNITUDE = 28;

  public static final int FREQ_DIFF_HZ = 29;
  public static final int FREQ_DIFF = FREQ_DIFF_HZ;

  public static final int UNKNOWN = 30;
  public static final int DIMENSIONLESS = 31;
  public static final int COUNTS = 32;
  
  public static final int ANGLE_RAD = 33;
  public static final int ANGLE_DEG = 34;

  public static final int REL_POWER_DB = 35;
  public static final int REL_POWER_DBM = 36;
  public static final int REL_POWER_DBW = 37;

  /**
   * Code 39 is unassigned, so UNITS_INFO row 39 is an all-null placeholder that keeps DISTANCE_FT
   * at row 40.
   */
  public static final int SOLID_ANGLE_STER = 38;

  /**
   * Codes 40 to 49 give feet, nautical-mile, knot and G forms of distance, speed, acceleration and
   * jerk, whose metre forms keep codes 5 to 8.
   */
  public static final int DISTANCE_FT = 40;
  public static final int DISTANCE_NMI = 41;
  public static final int SPEED_FT_S = 42;
  public static final int SPEED_NMI_S = 43;
  public static final int SPEED_KNOTS = 44;
  public static final int ACCEL_FT_S2 = 45;
  public static final int ACCEL_NMI_S2 = 46;
  public static final int ACCEL_KNOTS_S = 47;
  public static final int ACCEL_G = 48;
  public static final int JERK_G_S = 49;

  public static final int ROTATION_RPS = 50;
  public static final int ROTATION_RPM = 51;
  public static final int ANG_VEL_RAD_S = 52;
  public static final int ANG_VEL_DEG_S = 53;
  public static final int ANG_ACCEL_RAD_S2 = 54;
  public static final int ANG_ACCEL_DEG_S2 = 55;
  
  public static final int PERCENTAGE = 56;
  /**
   * Codes 58 and 59 are unassigned and appear as null rows in UNITS_INFO before LATITUDE_DEG at
   * 60.
   */
  public static final int PRESSURE_PSI = 57;

  public static final int LATITUDE_DEG = 60;
  public static final int LATITUDE = LATITUDE_DEG;
  public static final int LAT = LATITUDE_DEG;
  public static final int LONGITUDE_DEG = 61;
  public static final int LONGITUDE = LONGITUDE_DEG;
  public static final int LON = LONGITUDE_DEG;
  /**
   * ALTITUDE and ALT alias the metre code 63, not this feet code 62.
   */
  public static final int ALTITUDE_FT = 62;
  public static final int ALTITUDE_M = 63;
  public static final int ALTITUDE = ALTITUDE_M;
  public static final int ALT = ALTITUDE_M;

  /**
   * Codes 64 and 65 are unassigned null rows, which keeps BAUD = 66 at row 66.
   */
  public static final int BAUD = 66;
  public static final int BIT_RATE = 67;
  public static final int POTENTIAL_DIFF = 68;
  public static final int CURRENT = 69;
  public static final int RESISTANCE = 70;
  public static final int CAPACITANCE = 71; 
  public static final int INDUCTANCE = 72; 
  public static final int TEMPERATURE = 73;
  public static final int PRESSURE = 74;
  public static final int RELATIVE_POWER = 75;
  /**
   * RELATIVE_POWER_DENSE = 76 is the highest code, so UNITS_INFO has 77 rows and any larger code
   * would index past its end.
   */
  public static final int RELATIVE_POWER_DENSE = 76;
  
  /**
   * Each row is {constant name, display label, unit label} at the index of its code:
   * UNITS_INFO[FREQ] is {FREQUENCY_HZ, Frequency, Hz}. The display label alone does not identify a
   * code, since labels such as Speed or Phase repeat, and rows 39, 58, 59, 64 and 65 hold only
   * nulls.
   */
  @InternalUseOnly("since 3.5.2")
  public static final String[][] UNITS_INFO = {
     { "NONE"                     ,"None",                       null        } ,
     { "TIME_S"                   ,"Time",                       "sec"       } ,
     { "DELAY_S"                  ,"Delay",                      "sec"       } ,
     { "FREQUENCY_HZ"             ,"Frequency",                  "Hz"        } ,
     { "TIMECODE"                 ,"Time-code",                  null        } ,
     { "DISTANCE_M"               ,"Distance",                   "m"         } ,
     { "SPEED_M_S"                ,"Speed",                      "m/sec"     } ,
     { "ACCELERATION_M_S2"        ,"Acceleration",               "m/s^2"     } ,
     { "JERK_M_S3"                ,"Jerk",                       "m/s^3"     } ,
     { "DOPPLER_HZ"               ,"Doppler",                    "Hz"        } ,
     { "DOPPLER_RATE_HZ_S"        ,"Doppler Rate",               "Hz/s"      } ,
     { "ENERGY_J"                 ,"Energy",                     "J"         } ,
     { "POWER_W"                  ,"Power",                      "W"         } ,
     { "MASS_G"                   ,"Mass",                       "g"         } ,
     { "VOLUME_L"                 ,"Volume",                     "l"         } ,
     { "ANG_POWER_DEN_W_STER"     ,"Angular power density",      "W/ster"    } ,
     { "INTEG_POWER_DEN_RAD_W_RAD","Integrated power density",   "W/rad"     } ,
     { "SPATIAL_POWER_DEN_W_M2"   ,"Spatial power density",      "W/m^2"     } ,
     { "INTEG_POWER_DEN_W_M"      ,"Integrated power density",   "W/m"       } ,
     { "SPECTRAL_POWER_DEN_W_MHZ" ,"Spectral power density",     "W/MHz"     } ,
     { "AMPLITUDE"                ,"Amplitude",                  null        } ,
     { "REAL"                     ,"Real",                       null        } ,
     { "IMAGINARY"                ,"Imaginary",                  null        } ,
     { "PHASE_RAD"                ,"Phase",                      "rad"       } ,
     { "PHASE_DEG"                ,"Phase",                      "deg"       } ,
     { "PHASE_CYCLES"             ,"Phase",                      "cycles"    } ,
     { "TEN_LOG"                  ,"10Log",                      null        } ,
     { "TWENTY_LOG"               ,"20Log",                      null        } ,
     { "MAGNITUDE"                ,"Magnitude",                  null        } ,
     { "FREQ_DIFF_HZ"             ,"Freq difference",            "Hz"        } ,
     { "UNKNOWN"                  ,"Unknown units",              null        } ,
     { "DIMENSIONLESS"            ,"Dimensionless",              null        } ,
     { "COUNTS"                   ,"Counts",                     null        } ,
     { "ANGLE_RAD"                ,"Angle",                      "rad"       } ,
     { "ANGLE_DEG"                ,"Angle",                      "deg"       } ,
     { "REL_POWER_DB"             ,"Relative power",             "dB"        } ,
     { "REL_POWER_DBM"            ,"Relative power",             "dBm"       } ,
     { "REL_POWER_DBW"            ,"Relative power",             "dBW"       } ,
     { "SOLID_ANGLE_STER"         ,"Solid angle",                "ster"      } ,
     { null                       ,null,                         null        } ,
     { "DISTANCE_FT"              ,"Distance",                   "ft"        } ,
     { "DISTANCE_NMI"             ,"Distance",                   "nmi"       } ,
     { "SPEED_FT_S"               ,"Speed",                      "ft/sec"    } ,
     { "SPEED_NMI_S"              ,"Speed",                      "nmi/sec"   } ,
     { "SPEED_KNOTS"              ,"Speed",                      "knots"     } ,
     { "ACCEL_FT_S2"              ,"Acceleration",               "ft/s^2"    } ,
     { "ACCEL_NMI_S2"             ,"Acceleration",               "nmi/s^2"   } ,
     { "ACCEL_KNOTS_S"            ,"Acceleration",               "knots/s"   } ,
     { "ACCEL_G"                  ,"Acceleration",               "G"         } ,
     { "JERK_G_S"                 ,"Jerk",                       "G/sec"     } ,
     { "ROTATION_RPS"             ,"Rotation",                   "rps"       } ,
     { "ROTATION_RPM"             ,"Rotation",                   "rpm"       } ,
     { "ANG_VEL_RAD_S"            ,"Angular vel",                "rad/s"     } ,
     { "ANG_VEL_DEG_S"            ,"Angular vel",                "deg/s"     } ,
     { "ANG_ACCEL_RAD_S2"         ,"Angular accel",              "rad/s^2"   } ,
     { "ANG_ACCEL_DEG_S2"         ,"Angular accel",              "deg/s^2"   } ,
     { "PERCENTAGE"               ,"Precentage",                 "%"         } ,
     { "PRESSURE_PSI"             ,"Pressure",                   "PSI"       } ,
     { null                       ,null,                         null        } ,
     { null                       ,null,                         null        } ,
     { "LATITUDE_DEG"             ,"Latitude",                   "deg"       } ,
     { "LONGITUDE_DEG"            ,"Longitude",                  "deg"       } ,
     { "ALTITUDE_FT"              ,"Altitude",                   "ft"        } ,
     { "ALTITUDE_M"               ,"Altitude",                   "m"         } ,
     { null                       ,null,                         null        } ,
     { null                       ,null,                         null        } ,
     { "BAUD"                     ,"BAUD",                       "sym/s"     } ,
     { "BIT_RATE"                 ,"Bit Rate",                   "bit/s"     } ,
     { "POTENTIAL_DIFF"           ,"Potential Difference",       "V"         } ,
     { "CURRENT"                  ,"Current",                    "A"         } ,
     { "RESISTANCE"               ,"Resistance",                 "ohms"      } ,
     { "CAPACITANCE"              ,"Capacitance",                "F"         } ,
     { "INDUCTANCE"               ,"Inductance",                 "H"         } ,
     { "TEMPERATURE"              ,"Temperature",                "K"         } ,
     { "PRESSURE"                 ,"Pressure",                   "Pa"        } ,
     { "RELATIVE_POWER"           ,"Relative power",              "dBmi"     } ,
     { "RELATIVE_POWER_DENSE"     ,"Relative power density",     "dBmi/Hz"   } ,
  };
  
  /**
   * Each row pairs one of the short aliases declared above with its code, stored as a boxed
   * Integer because the rows are Object arrays; resolving FREQ gives 3, whose UNITS_INFO row names
   * FREQUENCY_HZ.
   */
  @InternalUseOnly("since 3.5.2")
  public static Object[][] UNITS_ABBR = {
     { "TIME"                     , TIME               },
     { "DELAY"                    , DELAY              },
     { "FREQUENCY"                , FREQUENCY          },
     { "FREQ"                     , FREQ               },
     { "DISTANCE"                 , DISTANCE           },
     { "DIST"                     , DIST               },
     { "SPEED"                    , SPEED              },
     { "ACCELERATION"             , ACCELERATION       },
     { "ACCEL"                    , ACCEL              },
     { "JERK"                     , JERK               },
     { "DOPPLER"                  , DOPPLER            },
     { "DOPPLER_RATE"             , DOPPLER_RATE       },
     { "ENERGY"                   , ENERGY             },
     { "POWER"                    , POWER              },
     { "MASS"                     , MASS               },
     { "VOLUME"                   , VOLUME             },
     { "FREQ_DIFF"                , FREQ_DIFF          },
     { "LATITUDE"                 , LATITUDE           },
     { "LAT"                      , LAT                },
     { "LONGITUDE"                , LONGITUDE          },
     { "LON"                      , LON                },
     { "ALTITUDE"                 , ALTITUDE           },
     { "ALT"                      , ALT                }
  };

}
