/*
 * Collects integer error codes as constants with no behaviour. Each hexadecimal code exceeds
 * Integer.MAX_VALUE, so as a Java int it is negative. All of them share 0x8204 in the upper 16
 * bits and differ only in the low bits.
 */
package com.alderel.safeengine;

public final class SHCA_ERROR_CODE {
	public static final int K_SHCA_ERROR_INVALID_CERT                     = 0x8204000F;
    public static final int K_SHCA_ERROR_VERIFY_CERTCHAIN                 = 0x82040015;
    public static final int K_SHCA_ERROR_CRL_REVOKED                     = 0x82040016;
    public static final int K_SHCA_ERROR_INVALID_CRL                     = 0x82040017;
    public static final int K_SHCA_ERROR_OCSP_RES                         = 0x8204001A;
    public static final int K_SHCA_ERROR_INVALID_OCSP_RES                 = 0x8204001B;
    public static final int K_SHCA_ERROR_OCSP_RES_EXPIRED                 = 0x8204001C;
    public static final int K_SHCA_ERROR_OCSP_RES_VERIFY_SIGN             = 0x8204001D;    
    public static final int K_SHCA_ERROR_CERT_STATUS_UNKNOWN             = 0x8204001E;
    public static final int K_SHCA_ERROR_CERT_EXPIRED                     = 0x82040012;
    public static final int K_SHCA_ERROR_PARAM                         = 0x8204005B;
    public static final int K_SHCA_ERROR_OCSP_EXCEPTION                 = 0x82040060;    
    public static final int K_SHCA_ERROR_CERT_STATUS_REVOKED = 0x82040061;
    

    /**
     * The catch-all -1 lies outside the 0x8204 group, so it cannot collide with any code above.
     */
    public static final int K_SHCA_ERROR_UNKNOWN                         = -1;
}
