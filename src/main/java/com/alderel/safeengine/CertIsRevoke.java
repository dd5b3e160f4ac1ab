/*
 * Checks whether a certificate is revoked. It walks the CRL distribution points that a subclass
 * extracts and fetches each point's CRL through subclass hooks. The first point that returns
 * non-empty bytes decides the result. Those bytes are parsed as a CRL, or as Base64 if that fails,
 * then checked for their validity window and, if an issuer is given, their signature, and finally
 * searched for the certificate. The result is 1 for not revoked, -1 for no usable point data, or
 * an SHCA_ERROR_CODE value for an invalid or revoking CRL.
 */
package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

/* 证书吊销检查类 */
abstract class CertIsRevoke {
	//日志
	static Logger logger4this = null;

	/* oIssuer: 签发者证书，给出时验证CRL签名 */
	public int certIsRevoked(X509Certificate oCert, X509Certificate oIssuer) {
		// A null array from the subclass means a system error and gives -1.
		String [] arrDPNs = getDPNs(oCert);
		byte [] bCRL;
		int iNum;
		if (arrDPNs == null) {
			return -1;	/* 系统异常 */
		} else {
			for (iNum = 0; iNum < arrDPNs.length; iNum ++) {
				// Null entries are skipped, so an array holding only nulls ends the loop and
				// returns -1.
				if (arrDPNs[iNum] != null) {
					bCRL = fetchDPN(arrDPNs[iNum]);
				} else {
					continue;
				}
				// An empty fetch moves on to the next point, and only an empty fetch at the last
				// index is reported. For example, with [A, B] both fetching nothing, A continues
				// and B returns K_SHCA_ERROR_INVALID_CRL; if B is null instead, the loop ends and
				// returns -1.
				if (bCRL == null || bCRL.length == 0) {
					/* 检查其他点 */
					if (iNum < arrDPNs.length - 1)
						continue;
					showError();
					return SHCA_ERROR_CODE.K_SHCA_ERROR_INVALID_CRL;
				} else {
					/* 验证CRL并检查证书 */
					if (crlVerifyWithoutRevoked(oCert, oIssuer, bCRL) != 0)
						return SHCA_ERROR_CODE.K_SHCA_ERROR_INVALID_CRL;
					// crlVerify returns true when the certificate is not on the list, so true
					// means the check passed.
					if (crlVerify(oCert, bCRL)) {
						// The exact class is compared, so a CertIsRevokeFromLocal instance does
						// not save the CRL it just read, but any other subclass hands it to
						// CertIsRevokeFromLocal.saveCrl.
						if(!this.getClass().equals(CertIsRevokeFromLocal.class))
							CertIsRevokeFromLocal.saveCrl(arrDPNs[iNum], bCRL);
						return 1;
					} else {
						System.out.println("Certificate revoked");
						return SHCA_ERROR_CODE.K_SHCA_ERROR_CRL_REVOKED;
					}
				}
			}
			return -1;
		}
	}
	
	public abstract void showError();
	
	/* 取证书CRL分发点数据 */
	public abstract String [] getDPNs(X509Certificate oCert);
	
	/* 取各个分发点公布的CRL */
	public abstract byte [] fetchDPN (String DPN);
	
	/* CRL验证主方法 */
	protected boolean crlVerify (X509Certificate oCert, byte [] bCrl) {
		X509CRL oCRL = null;
		CertificateFactory cf = null;
		ByteArrayInputStream bIn = null;
		try {
			// Requires a registered "BC" provider; without one the method returns false.
			cf = CertificateFactory.getInstance("X.509", "BC");
		} catch (Exception e) {
			printErr("crlIsRevocked factory getInstance error:", e);
			return false;
		}
		try {
			bIn = new ByteArrayInputStream(bCrl);
		} catch (Exception e) {
			printErr("crlIsRevocked create ByteArrayInputStream error:", e);
			return false;
		}
		try {
			// If the bytes do not parse as a CRL, they are decoded as Base64 and parsed once more.
			// This reassigns only the local bCrl, so the caller's array is unchanged.
			oCRL = (X509CRL)cf.generateCRL(bIn);
		} catch (Exception e) {
			try {
				bCrl = Base64.decode(bCrl);
				bIn = new ByteArrayInputStream(bCrl);
			} catch (Exception e1) {
				printErr("crlIsRevocked create ByteArrayInputStream error:", e1);
				return false;
			}
			try {
				oCRL = (X509CRL)cf.generateCRL(bIn);
			} catch (Exception e1) {
				printErr("crlIsRevocked factory generateCRL error:", e1);
				return false;
			}
		}
		// Delegates the revocation lookup to the private overload that takes the parsed CRL.
		return crlVerify(oCert, oCRL);
	}
	
	/*
	 * -1 CRL解析出错
	 * 0 CRL在有效期内（给出签发者时且签名有效）
	 * -2113667049 CRL不在有效期内或签名无效
	 */
	protected int crlVerifyWithoutRevoked(X509Certificate oCert, X509Certificate oIssuer, byte[] bCrl) {
		// Parses the bytes the same way crlVerify does, with the same Base64 fallback; any parse
		// failure returns -1.
		X509CRL oCRL = null;
		CertificateFactory cf = null;
		ByteArrayInputStream bIn = null;
		try {
			cf = CertificateFactory.getInstance("X.509",
					"BC");
		} catch (Exception e) {
			printErr("crlIsRevocked factory getInstance error:", e);
			return -1;
		}
		try {
			bIn = new ByteArrayInputStream(bCrl);
		} catch (Exception e) {
			printErr("crlIsRevocked create ByteArrayInputStream error:", e);
			return -1;
		}
		try {
			oCRL = (X509CRL) cf.generateCRL(bIn);
		} catch (Exception e) {
			try {
				bCrl = Base64.decode(bCrl);
				bIn = new ByteArrayInputStream(bCrl);
			} catch (Exception e1) {
				printErr("crlIsRevocked create ByteArrayInputStream error:",
						e1);
				return -1;
			}
			try {
				oCRL = (X509CRL) cf.generateCRL(bIn);
			} catch (Exception e1) {
				printErr("crlIsRevocked factory generateCRL error:", e1);
				return -1;
			}
		}
		return crlVerifyWithoutRevoked(oCert, oIssuer, oCRL);
	}
	
	/*
	 * 0 当前时间在CRL的本次更新时间与下次更新时间之间（给出签发者时且CRL签名有效）
	 * -2113667049 CRL不在有效期内、签名无效或读取出错
	 */
	private static int crlVerifyWithoutRevoked(X509Certificate oCert, X509Certificate oIssuer, X509CRL oCrl) {
		// The result starts as invalid, so any exception or a date outside the window leaves
		// K_SHCA_ERROR_INVALID_CRL.
		int ret = SHCA_ERROR_CODE.K_SHCA_ERROR_INVALID_CRL;
		try {
			// The signature is checked only when an issuer is given; a bad signature throws and
			// lands in the catch.
			if (oIssuer != null)
				oCrl.verify(oIssuer.getPublicKey(), "BC");
			Date myDateNow = new Date();
			alderelUtils.logger_debug(logger4this, "Now:" + myDateNow.toString());
			alderelUtils.logger_debug(logger4this, "next:" + oCrl.getNextUpdate().toString());
			alderelUtils.logger_debug(logger4this, "this:" + oCrl.getThisUpdate().toString());
			// Both comparisons are strict, so a CRL whose nextUpdate equals now is rejected. A CRL
			// without nextUpdate makes getNextUpdate return null, which throws in the debug line
			// above and also ends as invalid.
			if (oCrl.getNextUpdate().after(myDateNow) && oCrl.getThisUpdate().before(myDateNow))
				ret = 0;
		} catch (Exception e) {
			printErr("crlVerify isRevoked error:", e);
			return ret;
		}
		return ret;
	}
	
	/* CRL是否存在被吊销序列号 */
	private static boolean crlVerify (X509Certificate oCert, X509CRL oCrl) {
		boolean ret = false;
		try {
			ret = oCrl.isRevoked(oCert);
			System.out.println("isRevoked:" + Boolean.toString(ret));
		} catch (Exception e) {
			printErr("crlVerify isRevoked error:", e);
		}
		// The isRevoked result is negated, so true means the certificate is not listed.
		return !ret;
	}
	
	/* 出错信息打印 */
	private static void printErr(String sInfo, Exception e) {
		// Only the label is printed, to stderr, followed by an empty line on stdout; a null label
		// prints as "null".
		String sErr = null;
		if (sInfo != null) {
			sErr = sInfo;
		}
		System.err.println(sErr);
		System.out.println();
	}
}
