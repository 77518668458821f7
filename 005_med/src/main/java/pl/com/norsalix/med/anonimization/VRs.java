/*
 * Defines two-letter value-representation codes as int constants and gives a maximum value length
 * for each. Each code packs two ASCII characters into one int, so the codes are compile-time
 * constants that can serve as switch labels.
 */
package pl.com.norsalix.med.anonimization;

public class VRs {
		/**
		 * The first character goes into the high byte and the second into the low byte, e.g. AE =
		 * 0x41<<8 | 0x45 = 0x4145 = 16709.
		 */
		public static final int AE = 'A'<<8 | 'E'; 
		public static final int AS = 'A'<<8 | 'S'; 
		public static final int AT = 'A'<<8 | 'T'; 
		public static final int CS = 'C'<<8 | 'S'; 
		public static final int DA = 'D'<<8 | 'A';
		public static final int DS = 'D'<<8 | 'S'; 
		public static final int DT = 'D'<<8 | 'T';
		public static final int FD = 'F'<<8 | 'D'; 
		public static final int FL = 'F'<<8 | 'L'; 
		public static final int IS = 'I'<<8 | 'S'; 
		public static final int LO = 'L'<<8 | 'O'; 
		public static final int LT = 'L'<<8 | 'T'; 
		public static final int OF = 'O'<<8 | 'F'; 
		public static final int PN = 'P'<<8 | 'N'; 
		public static final int SH = 'S'<<8 | 'H'; 
		public static final int SL = 'S'<<8 | 'L'; 
		public static final int SS = 'S'<<8 | 'S'; 
		public static final int ST = 'S'<<8 | 'T'; 
		public static final int TM = 'T'<<8 | 'M'; 
		public static final int UI = 'U'<<8 | 'I'; 
		public static final int UL = 'U'<<8 | 'L'; 
		public static final int US = 'U'<<8 | 'S'; 
		public static final int UT = 'U'<<8 | 'T'; 
		public static final int OB = 'O'<<8 | 'B'; 
		public static final int OW = 'O'<<8 | 'W'; 
		public static final int SQ = 'S'<<8 | 'Q'; 
		public static final int UN = 'U'<<8 | 'N';
		public static final int QQ = '?'<<8 | '?';
		/**
		 * AUTO is -1, which no packed two-character code can equal, since every packed code is
		 * non-negative.
		 */
		public static final int AUTO = -1;
		public static final int IMPLICIT_VR = '-'<<8 | '-';


    /**
     * Returns the limit for the given code from the switch. OF, OB, OW, SQ, UN, UT and any value
     * without its own case get Integer.MAX_VALUE. That includes QQ, AUTO and IMPLICIT_VR.
     */
    public static int getMaxLen(int VR) {
        switch (VR) {
            case AE:
                return 16; 
            case AS:
                return 4;
            case AT:
                return 4;
            case CS:
                return 16;
            case DA:
                return 8; 
            case DS:
                return 16;
            case DT:
                return 26; 
            case FD:
                return 8;
            case FL:
                return 4;
            case IS:
        		return 12;
            case LO:
        		return 64; 
            case LT:
        		return 10240; 
            case OF:
        		return Integer.MAX_VALUE; 
            case PN:
        		return 64; 
            case SH:
        		return 16; 
            case SL:
        		return 4;
            case SS:
        		return 2;
            case ST:
        		return 1024; 
            case TM:
        		return 16; 
            case UI:
        		return 64; 
            case UL:
        		return 4;
            case US:
        		return 2;
            case OB:
        		return Integer.MAX_VALUE; 
            case OW:
        		return Integer.MAX_VALUE; 
            case SQ:
        		return Integer.MAX_VALUE; 
            case UN:
        		return Integer.MAX_VALUE; 
            case UT:
        		return Integer.MAX_VALUE; 
            default:
        		return Integer.MAX_VALUE; 
        }
    }	
	
}
