/*
 * Turns a JSON certificate request into a Bouncy Castle X509v3CertificateBuilder: it sets issuer,
 * subject, serial number and validity, then adds extensions in a fixed order.
 * genX509v3CertificateBuilder stores the JSON text in the static field myReqJson. Every helper
 * then re-parses that field instead of taking the JSON as a parameter, so the helpers only make
 * sense after that assignment, and the entry point is synchronized so concurrent calls do not
 * overwrite each other's request. Names come from the "basic" section and extensions from the
 * "standard" section. Most extension helpers catch their own errors, so a faulty section is
 * usually printed and skipped; a JSON error that escapes a helper makes the entry point return
 * null.
 */
package com.alderel.safeengine;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static: the class is used through its one public static method, and the request
 * JSON sits in myReqJson between the steps of that method.
 */
public class alderelX509v3CertBuilder {
    /**
     * Raw request text for the current call; set at the start of genX509v3CertificateBuilder and
     * re-parsed by each get...FromJSONString helper and by addExtensionOfCustom.
     */
    static private String myReqJson = "";
    static Logger logger = null;

    /**
     * 证书键值对
     */
    final static private String K_ALDEREL_CERT_DATE_FORMAT =  ("yyyyMMddHHmmss");
    /**
     * Keys of the request: "basic" holds serialnumber, notbefore, notafter, issuerDN and
     * subjectDN, while "standard" holds one object per extension, usually with "value" and
     * "isCritical".
     */
    final static private String K_JSON_KEY_BASIC =  ("basic");
    final static private String K_JSON_KEY_STANDARD =  ("standard");
    final static private String K_JSON_KEY_SERIALNUMBER =  ("serialnumber");
    final static private String K_JSON_KEY_NOTAFTER =  ("notafter");
    final static private String K_JSON_KEY_NOTBEFORE =  ("notbefore");
    final static private String K_JSON_KEY_ISSUER =  ("issuerDN");
    final static private String K_JSON_KEY_SUBJECT =  ("subjectDN");
    final static private String K_JSON_KEY_VALUE =  ("value");

    /**
     * 证书字段
     */
    final static private String K_JSON_KEY_RDN_C =              ("C");
    /**
     * Keys inside issuerDN and subjectDN; genX500NameWithJSONObject maps each to one attribute
     * type, and each may hold a single string or an array of strings.
     */
    final static private String K_JSON_KEY_RDN_CN =             ("CN");
    final static private String K_JSON_KEY_RDN_O =              ("O");
    final static private String K_JSON_KEY_RDN_E =              ("E");
    final static private String K_JSON_KEY_RDN_ST =             ("ST");
    final static private String K_JSON_KEY_RDN_OU =            ("OU");
    final static private String K_JSON_KEY_RDN_L =              ("L");
    final static private String K_JSON_KEY_RDN_STREET =         ("STREET");
    final static private String K_JSON_KEY_RDN_SERIALNUMBER =   ("SN");
    final static private String K_JSON_KEY_RDN_BUSINESS_CATEGORY =   ("BUSINESS_CATEGORY");
    final static private String K_JSON_KEY_RDN_POSTAL_CODE =   ("POSTAL_CODE");
    final static private String K_JSON_KEY_RDN_POSTAL_ADDRESS =   ("POSTAL_ADDRESS");

    /**
     * JSON keys for three name attributes whose OIDs are declared just below rather than taken
     * from BCStyle.
     */
    final static private String K_JSON_KEY_RDN_inc_country =       ("inc_country");
    final static private String K_JSON_KEY_RDN_inc_province =       ("inc_province");
    final static private String K_JSON_KEY_RDN_inc_locality =       ("inc_locality");
    /**
     * Public so other code can reuse these attribute OIDs; intern() returns the library's shared
     * instance for the same OID text.
     */
    public final static  ASN1ObjectIdentifier K_id_RND_inc_country = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.60.2.1.3").intern();
    public final static  ASN1ObjectIdentifier K_id_RND_inc_province = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.60.2.1.2").intern();
    public final static  ASN1ObjectIdentifier K_id_RND_inc_locality = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.60.2.1.1").intern();

    /**
     * Keys within "standard"; each names the section read by one extension helper.
     */
    final static private String K_JSON_KEY_STANDARD_KEYUSAGE =  ("keyUsage");
    final static private String K_JSON_KEY_STANDARD_basicConstraints =  ("basicConstraints");
    /**
     * Fields of the basicConstraints "value" object.
     */
    final static private String K_JSON_KEY_STANDARD_basicConstraints_isCA =  ("isCA");
    final static private String K_JSON_KEY_STANDARD_basicConstraints_pathLenConstraint =  ("pathLenConstraint");
    final static private String K_JSON_KEY_STANDARD_CRL =  ("crlDistributionPoints");
    final static private String K_JSON_KEY_STANDARD_OCSP =  ("authorityInfoAccess");
    final static private String K_JSON_KEY_STANDARD_OCSPnoCheck =  ("ocspNoCheck");
    final static private String K_JSON_KEY_STANDARD_subjectAlternativeName =  ("subjectAlternativeName");
    final static private String K_JSON_KEY_STANDARD_CERTPOLICIES =  ("certPolicies");
    final static private String K_JSON_KEY_STANDARD_SCTS =  ("SCTs");
    final static private String K_JSON_KEY_STANDARD_poisonMark =  ("poisonMark");
    /**
     * Read only by the poison-mark section, whose extension OID comes from the request itself.
     */
    final static private String K_JSON_KEY_OID =  ("oid");

    /**
     * Read with getBoolean, so where a helper requires it a missing flag throws JSONException
     * rather than defaulting to false.
     */
    final static private String K_JSON_KEY_ISCRITICAL =  ("isCritical");
    /**
     * Top-level key whose presence alone enables the reflective custom-extension step; its
     * contents are read only by the loaded class.
     */
    final static private String K_JSON_KEY_CUSTOM =  ("custom");


    /**
     * 私有扩展
     */
    static private void addExtensionOfCustom(X509v3CertificateBuilder v3CertGen) {

        try {
            // Parses the whole request again because the custom handler receives the raw text, not
            // a parsed object.
            JSONObject inJSON = new JSONObject(myReqJson);
            if (inJSON.has(K_JSON_KEY_CUSTOM)) {

                // Loads the handler by fixed class name and builds it with its no-argument
                // constructor; if the class is absent, cannot be created or does not implement
                // alderelCustomOID, the exception is printed and no custom extension is added.
                Class<?> cls = Class.forName("com.alderel.customOID.oid4sheca");
                Object obj = cls.newInstance();
                alderelCustomOID o = (alderelCustomOID)obj;
                // The handler gets the live builder and the full JSON text, so it can add any
                // number of extensions; it runs after every standard extension.
                o.addExtensionOfCustomOID(v3CertGen, myReqJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * 基本限制
     */
    static private void addExtensionOfBasicConstraints(X509v3CertificateBuilder v3CertGen) {

        try {
            // Only CertIOException is caught here, so a JSONException from a missing isCritical or
            // isCA escapes to genX509v3CertificateBuilder and makes it return null.
            JSONObject jsonStd = getStandardFromJSONString();
            if (jsonStd.has(K_JSON_KEY_STANDARD_basicConstraints)) {
                JSONObject jsonIsCA = jsonStd.getJSONObject(K_JSON_KEY_STANDARD_basicConstraints);
                if (jsonIsCA.has(K_JSON_KEY_VALUE)) {
                    JSONObject jsonIsCA_val = jsonIsCA.getJSONObject(K_JSON_KEY_VALUE);
                    // With pathLenConstraint present, the one-int BasicConstraints constructor is
                    // used, which marks the subject as a CA with that path length; isCA is read
                    // only on the else branch. Example: {"pathLenConstraint":0} gives cA=true,
                    // pathLen=0.
                    if (jsonIsCA_val.has(K_JSON_KEY_STANDARD_basicConstraints_pathLenConstraint)) {
                        int len = jsonIsCA_val.getInt(K_JSON_KEY_STANDARD_basicConstraints_pathLenConstraint);
                        v3CertGen.addExtension(Extension.basicConstraints, jsonIsCA.getBoolean(K_JSON_KEY_ISCRITICAL), new BasicConstraints(len));
                    } else {
                        // Without a path length, isCA alone decides cA and no path length limit is
                        // encoded.
                        v3CertGen.addExtension(Extension.basicConstraints, jsonIsCA.getBoolean(K_JSON_KEY_ISCRITICAL), new BasicConstraints(jsonIsCA.getJSONObject(K_JSON_KEY_VALUE).getBoolean(K_JSON_KEY_STANDARD_basicConstraints_isCA)));
                    }
                }
            }
        } catch (CertIOException e) {
            e.printStackTrace();
        }
    }

    static private void addExtensionOfSCTs(X509v3CertificateBuilder v3CertGen, byte[] bSCTsInfo) {

        ASN1ObjectIdentifier id_obj = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.4.2");

        // The bytes must already be a DER OCTET STRING: getInstance parses them, and the parsed
        // object is added non-critically under the fixed OID above, so it is wrapped once more
        // inside extnValue. A parse failure is not caught here; the no-argument caller catches it.
        ASN1OctetString oc_obj = ASN1OctetString.getInstance(bSCTsInfo);
        try {
            v3CertGen.addExtension(id_obj, false, oc_obj);
        } catch (CertIOException e) {
            e.printStackTrace();
        }

    }
    static private void addExtensionOfPoisonMark(X509v3CertificateBuilder v3CertGen) {

        try {
            JSONObject jsonStd = getStandardFromJSONString();
            // Both oid and isCritical must be present, otherwise the section is silently ignored;
            // the value is DER NULL, so only the OID and the criticality carry meaning.
            if (jsonStd.has(K_JSON_KEY_STANDARD_poisonMark)) {
                JSONObject jsonPM = jsonStd.getJSONObject(K_JSON_KEY_STANDARD_poisonMark);
                if (jsonPM.has(K_JSON_KEY_OID)) {
                    if (jsonPM.has(K_JSON_KEY_ISCRITICAL)) {
                        // A malformed oid string makes this constructor throw, and the outer catch
                        // drops the extension.
                        ASN1ObjectIdentifier id_obj = new ASN1ObjectIdentifier(jsonPM.getString(K_JSON_KEY_OID));
                        try {
                            v3CertGen.addExtension(id_obj, jsonPM.getBoolean(K_JSON_KEY_ISCRITICAL), DERNull.INSTANCE);
                        } catch (CertIOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    static private void addExtensionOfSCTs(X509v3CertificateBuilder v3CertGen) {

        try {
            JSONObject jsonStd = getStandardFromJSONString();
            if (jsonStd.has(K_JSON_KEY_STANDARD_SCTS)) {
                JSONObject jsonSCTs = jsonStd.getJSONObject(K_JSON_KEY_STANDARD_SCTS);
                if (jsonSCTs.has(K_JSON_KEY_VALUE)) {
                    // The base64 text in value is turned into bytes by javasafeengine.b64tohex and
                    // handed to the byte-array overload; conversion or parse errors land in this
                    // method's catch.
                    addExtensionOfSCTs(v3CertGen, javasafeengine.b64tohex(jsonSCTs.getString(K_JSON_KEY_VALUE)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * subject Alternative Name
     */
    static private void addExtensionOfSubjectAlternativeName(X509v3CertificateBuilder v3CertGen) {

        try {
            JSONObject jsonStd = getStandardFromJSONString();
            if (jsonStd.has(K_JSON_KEY_STANDARD_subjectAlternativeName)) {
                JSONObject jsonSAN = jsonStd.getJSONObject(K_JSON_KEY_STANDARD_subjectAlternativeName);
                if (jsonSAN.has(K_JSON_KEY_VALUE)) {
                    // The whole section object, not just value, goes to
                    // ASN1Encodable4SubjectAlternativeName. Only CertIOException is caught, so a
                    // missing isCritical escapes and voids the whole builder.
                    v3CertGen.addExtension(Extension.subjectAlternativeName, jsonSAN.getBoolean(K_JSON_KEY_ISCRITICAL), new ASN1Encodable4SubjectAlternativeName(jsonSAN).toASN1Primitive());
                }
            }
        } catch (CertIOException e) {
            e.printStackTrace();
        }

    }

    /**
     * OCSP no Check
     */
    static private void addExtensionOfOCSPNoCheck(X509v3CertificateBuilder v3CertGen) {
        ASN1ObjectIdentifier id_ocspNoCheck;
        try {
            JSONObject jsonStd = getStandardFromJSONString();
            // Presence of the key alone adds the extension; its contents, including any
            // isCritical, are never read, and the extension is always non-critical.
            if (jsonStd.has(K_JSON_KEY_STANDARD_OCSPnoCheck)) {

                id_ocspNoCheck = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.1.5");
                // The byte-array overload of addExtension takes an already encoded value, so these
                // two fixed bytes are written as the extnValue content as they stand.
                byte[] tmp = new byte[2];
                tmp[0] = (byte)0x05;
                tmp[1] = (byte)0x0;
                v3CertGen.addExtension(id_ocspNoCheck, false, tmp);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Authority Information Access
     */
    static private void addExtensionOfAuthorityInfoAccess(X509v3CertificateBuilder v3CertGen) {

        try {
            JSONObject jsonStd = getStandardFromJSONString();
            if (jsonStd.has(K_JSON_KEY_STANDARD_OCSP)) {
                JSONObject jsonOCSP = jsonStd.getJSONObject(K_JSON_KEY_STANDARD_OCSP);

                if (jsonOCSP.has(K_JSON_KEY_VALUE)) {
                    // As with the CRL and SAN helpers, the whole section object goes to the
                    // encoder class; here any exception is caught, so a bad section only drops
                    // this one extension.
                    v3CertGen.addExtension(Extension.authorityInfoAccess, jsonOCSP.getBoolean(K_JSON_KEY_ISCRITICAL), new ASN1Encodable4AuthorityInfoAccess(jsonOCSP).toASN1Primitive());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 密钥用法
     */
    static private void addExtensionOfKeyUsage(X509v3CertificateBuilder v3CertGen) {
        try {
            JSONObject jsonStd = getStandardFromJSONString();
            if (jsonStd.has(K_JSON_KEY_STANDARD_KEYUSAGE)) {
                JSONObject jsonT = jsonStd.getJSONObject(K_JSON_KEY_STANDARD_KEYUSAGE);
                if (jsonT.has(K_JSON_KEY_VALUE)) {
                    JSONArray jsonArr = jsonT.getJSONArray(K_JSON_KEY_VALUE);
                    // One bit is ORed in per known name, matched case-insensitively; unknown names
                    // are ignored and repeats change nothing. Example:
                    // ["digitalSignature","KEYCERTSIGN"] gives 0x80 | 0x04 = 0x84.
                    int dKeyUsage = 0;
                    for (int i=0;i<jsonArr.length();i++) {
                        if(jsonArr.getString(i).equalsIgnoreCase("digitalSignature"))
                            dKeyUsage |= KeyUsage.digitalSignature;
                        if(jsonArr.getString(i).equalsIgnoreCase("nonRepudiation"))
                            dKeyUsage |= KeyUsage.nonRepudiation;
                        if(jsonArr.getString(i).equalsIgnoreCase("keyEncipherment"))
                            dKeyUsage |= KeyUsage.keyEncipherment;
                        if(jsonArr.getString(i).equalsIgnoreCase("dataEncipherment"))
                            dKeyUsage |= KeyUsage.dataEncipherment;
                        if(jsonArr.getString(i).equalsIgnoreCase("keyAgreement"))
                            dKeyUsage |= KeyUsage.keyAgreement;
                        if(jsonArr.getString(i).equalsIgnoreCase("keyCertSign"))
                            dKeyUsage |= KeyUsage.keyCertSign;
                        if(jsonArr.getString(i).equalsIgnoreCase("cRLSign"))
                            dKeyUsage |= KeyUsage.cRLSign;
                        if(jsonArr.getString(i).equalsIgnoreCase("encipherOnly"))
                            dKeyUsage |= KeyUsage.encipherOnly;
                        if(jsonArr.getString(i).equalsIgnoreCase("decipherOnly"))
                            dKeyUsage |= KeyUsage.decipherOnly;
                    }
                    // Added even when the array is empty or holds no known names, giving a
                    // KeyUsage of 0. Only CertIOException is caught, so a missing isCritical
                    // escapes to the caller.
                    v3CertGen.addExtension(Extension.keyUsage, jsonT.getBoolean(K_JSON_KEY_ISCRITICAL), new KeyUsage(dKeyUsage));
                }
            }
        } catch (CertIOException e) {
            e.printStackTrace();
        }

    }

    static private void addExtensionOfSubjectKeyIdentifier(X509v3CertificateBuilder v3CertGen,PublicKey subjectPUBKEY) {

        try {
            JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
            // Always added and always non-critical, derived by JcaX509ExtensionUtils from the
            // subject key's encoded SubjectPublicKeyInfo; any failure is printed and the extension
            // is left out.
            v3CertGen.addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(SubjectPublicKeyInfo.getInstance(subjectPUBKEY.getEncoded())));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    static private void addExtensionOfAuthorityKeyIdentifier(X509v3CertificateBuilder v3CertGen,PublicKey isserPUBKEY) {

        try {
            JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
            // Built from the issuer public key alone, not from the issuer certificate, and always
            // non-critical; the caller invokes this only when that key is non-null.
            v3CertGen.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(isserPUBKEY.getEncoded())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    static private void addExtensionOfExtendedKeyUsage(X509v3CertificateBuilder v3CertGen) {

        try {
            JSONObject jsonStd = getStandardFromJSONString();
            // No "value" check is made here: the whole extKeyUsage object is passed to
            // ASN1Encodable4ExtendedKeyUsage, and the key is written inline rather than as a
            // constant.
            if (jsonStd.has("extKeyUsage")) {
                JSONObject jsonT = jsonStd.getJSONObject("extKeyUsage");
                v3CertGen.addExtension(Extension.extendedKeyUsage, jsonT.getBoolean(K_JSON_KEY_ISCRITICAL), new ASN1Encodable4ExtendedKeyUsage(jsonT).toASN1Primitive());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    static private void addExtensionOfCertificatePolicies(X509v3CertificateBuilder v3CertGen) {

        try {
            JSONObject jsonStd = getStandardFromJSONString();
            if (jsonStd.has(K_JSON_KEY_STANDARD_CERTPOLICIES)) {
                JSONObject jsonT = jsonStd.getJSONObject(K_JSON_KEY_STANDARD_CERTPOLICIES);
                if (jsonT.has(K_JSON_KEY_VALUE)) {
                    JSONArray jsonArr = jsonT.getJSONArray(K_JSON_KEY_VALUE);


                    // Only the value array, not the whole section, is passed to
                    // ASN1Encodable4CertificatePolicies.
                    v3CertGen.addExtension(Extension.certificatePolicies, jsonT.getBoolean(K_JSON_KEY_ISCRITICAL), new ASN1Encodable4CertificatePolicies(jsonArr).toASN1Primitive());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * CRL Distribution Points
     */
    static private void addExtensionOfCRLDistributionPoints(X509v3CertificateBuilder v3CertGen) {

        try {
            JSONObject jsonStd = getStandardFromJSONString();
            if (jsonStd.has(K_JSON_KEY_STANDARD_CRL)) {
                JSONObject jsonCRL = jsonStd.getJSONObject(K_JSON_KEY_STANDARD_CRL);

                if (jsonCRL.has(K_JSON_KEY_VALUE)) {
                    // Any exception, including a missing isCritical, drops only this extension.
                    v3CertGen.addExtension(Extension.cRLDistributionPoints, jsonCRL.getBoolean(K_JSON_KEY_ISCRITICAL), new ASN1Encodable4CRLDistributionPoints(jsonCRL).toASN1Primitive());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取基本证书信息
     */
    static private JSONObject getBasicFromJSONString() {
        // Stays null when "basic" is absent or the text does not parse, which
        // genX509v3CertificateBuilder treats as a reason to return null.
        JSONObject oJSON = null;
        try {
            JSONObject inJSON = new JSONObject(myReqJson);
            if (inJSON.has(K_JSON_KEY_BASIC))
                oJSON = inJSON.getJSONObject(K_JSON_KEY_BASIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oJSON;
    }

    static private JSONObject getSubjectRDNFromJSONString() {
        JSONObject oJSON = null;
        try {
            // Null when basic or its subjectDN is missing; a subjectDN that is not an object makes
            // getJSONObject throw, which also ends as null.
            JSONObject jsonBasic = getBasicFromJSONString();
            if (jsonBasic != null) {
                if (jsonBasic.has(K_JSON_KEY_SUBJECT))
                    oJSON = jsonBasic.getJSONObject(K_JSON_KEY_SUBJECT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oJSON;
    }

    static private JSONObject getIssuerRDNFromJSONString() {
        JSONObject oJSON = null;
        try {
            // Same rules as the subject lookup, applied to issuerDN.
            JSONObject jsonBasic = getBasicFromJSONString();
            if (jsonBasic != null) {
                if (jsonBasic.has(K_JSON_KEY_ISSUER))
                    oJSON = jsonBasic.getJSONObject(K_JSON_KEY_ISSUER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oJSON;
    }

    /**
     * 获取标准证书信息
     */
    static private JSONObject getStandardFromJSONString() {
        // Starts as an empty object so callers never get null: a missing "standard" section or
        // unparsable text just makes every has() check fail, and no optional extension is added.
        JSONObject oJSON = new JSONObject();
        try {
            JSONObject inJSON = new JSONObject(myReqJson);
            if (inJSON.has(K_JSON_KEY_STANDARD))
                oJSON = inJSON.getJSONObject(K_JSON_KEY_STANDARD);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oJSON;
    }

    static private void addRND2X500NameWithJSONObject(JSONObject jsonRDN, X500NameBuilder x500builder, final ASN1ObjectIdentifier id, String keyName, int type) {
        // An array gives one RDN per element, in array order, and a scalar gives one RDN. This
        // overload wraps each value as a DERPrintableString, fixing the string type instead of
        // letting the style choose it.
        if (jsonRDN.has(keyName)) {
            if (jsonRDN.optJSONArray(keyName) != null) {
                JSONArray arr = jsonRDN.getJSONArray(keyName);
                for (int i = 0; i < arr.length(); i++) {
                    DERPrintableString msg = new DERPrintableString(arr.getString(i));
                    x500builder.addRDN(id, msg);
                }
            } else {
                DERPrintableString msg = new DERPrintableString(jsonRDN.getString(keyName));
                x500builder.addRDN(id, msg);
            }
        }

    }
    static private void addRND2X500NameWithJSONObject(JSONObject jsonRDN, X500NameBuilder x500builder, final ASN1ObjectIdentifier id, String keyName) {
        if (jsonRDN.has(keyName)) {
            // This overload passes plain strings, so BCStyle picks each attribute's encoding.
            if (jsonRDN.optJSONArray(keyName) != null) {
                JSONArray arr = jsonRDN.getJSONArray(keyName);
                for (int i = 0; i < arr.length(); i++) {
                    x500builder.addRDN(id, arr.getString(i));
                }
            } else {
                x500builder.addRDN(id, jsonRDN.getString(keyName));
            }
        }

    }
    static private X500Name genX500NameWithJSONObject(JSONObject jsonRDN) {
        // RDNs appear in the built name in call order, so the name starts with C and ends with CN
        // whatever order the JSON keys have. Example: {"CN":"a","O":["b","c"]} yields O=b, O=c,
        // CN=a; reordering these calls changes the encoded DN.
        X500NameBuilder X500builder = new X500NameBuilder(BCStyle.INSTANCE);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, BCStyle.C, K_JSON_KEY_RDN_C);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, BCStyle.O, K_JSON_KEY_RDN_O);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, BCStyle.E, K_JSON_KEY_RDN_E);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, BCStyle.ST, K_JSON_KEY_RDN_ST);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, BCStyle.OU, K_JSON_KEY_RDN_OU);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, BCStyle.L, K_JSON_KEY_RDN_L);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, BCStyle.STREET, K_JSON_KEY_RDN_STREET);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, BCStyle.SERIALNUMBER, K_JSON_KEY_RDN_SERIALNUMBER);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, BCStyle.BUSINESS_CATEGORY, K_JSON_KEY_RDN_BUSINESS_CATEGORY);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, BCStyle.POSTAL_CODE, K_JSON_KEY_RDN_POSTAL_CODE);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, BCStyle.POSTAL_ADDRESS, K_JSON_KEY_RDN_POSTAL_ADDRESS);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, K_id_RND_inc_country, K_JSON_KEY_RDN_inc_country, 3);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, K_id_RND_inc_province, K_JSON_KEY_RDN_inc_province);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, K_id_RND_inc_locality, K_JSON_KEY_RDN_inc_locality);
        addRND2X500NameWithJSONObject(jsonRDN, X500builder, BCStyle.CN, K_JSON_KEY_RDN_CN);

        return X500builder.build();
    }

    /**
     * CA证书信息，包括基本信息和扩展项,
     * 其中扩展项包含，基本约束、密钥用法、扩充密钥用法、
     *              CRL 分发点、OCSP站点、ocsp check
     *              使用者可选名称
     *              证书策略， 有效期
     *              授权密钥标识符 （指向签发者证书）、使用者密钥标志符
     *
     * @param isserPUBKEY       若为自签名时，签发者PUBKEY为空
     */
    static synchronized public X509v3CertificateBuilder genX509v3CertificateBuilder(String jsonInfo, PublicKey isserPUBKEY, PublicKey subjectPUBKEY, byte[] bIssuerCert) {
        // Stored before any helper runs, because every get...FromJSONString and extension helper
        // reads this field.
        myReqJson = jsonInfo;

        X509v3CertificateBuilder v3CertGen = null;
        try {

            JSONObject jsonBasic = getBasicFromJSONString();

            JSONObject jsonIssuerRDN = getIssuerRDNFromJSONString();

            JSONObject jsonSubjectRDN = getSubjectRDNFromJSONString();
            // Both DN objects and basic must exist even when an issuer certificate is supplied,
            // since these checks come before the issuer source is chosen.
            if (jsonIssuerRDN == null)
                return null;
            if (jsonSubjectRDN == null)
                return null;
            if (jsonBasic == null)
                return null;

            X500Name subject = genX500NameWithJSONObject(jsonSubjectRDN);
            X500Name issuer = null;

            // With an issuer certificate, the issuer name is copied from that certificate's
            // subject, and the issuerDN from the JSON is not used.
            if (bIssuerCert != null) {
                issuer = javasafeengine.getX509FromBufferWithBC(bIssuerCert).getSubject();
            } else {
                issuer = genX500NameWithJSONObject(jsonIssuerRDN);
            }
            String tmp = "";
            tmp = jsonBasic.getString(K_JSON_KEY_SERIALNUMBER);
            byte[] bTmp = alderelUtils.ascii2hex(tmp);
            // The serial string is turned into bytes by alderelUtils.ascii2hex; sign 1 reads them
            // as a non-negative magnitude, so a first byte 0x80 gives 128, not -128.
            BigInteger bn_SN = new BigInteger(1, bTmp);

            tmp = jsonBasic.getString(K_JSON_KEY_NOTBEFORE);
            // notbefore and notafter must follow yyyyMMddHHmmss; getString throws if either key is
            // missing, and the method then returns null.
            Date date_notBefore = alderelUtils.genDateFromStringWithFormat(tmp, K_ALDEREL_CERT_DATE_FORMAT);

            tmp = jsonBasic.getString(K_JSON_KEY_NOTAFTER);
            Date date_notAfter = alderelUtils.genDateFromStringWithFormat(tmp, K_ALDEREL_CERT_DATE_FORMAT);

            // The builder needs issuer, serial, validity, subject and subject key up front, so the
            // extensions can only be added after this.
            v3CertGen = new JcaX509v3CertificateBuilder(issuer, bn_SN, date_notBefore, date_notAfter, subject, subjectPUBKEY);

            // Extensions are added in this order and appear in the certificate in the same order;
            // each helper skips its extension when its section is absent.
            addExtensionOfBasicConstraints(v3CertGen);

            addExtensionOfKeyUsage(v3CertGen);

            addExtensionOfExtendedKeyUsage(v3CertGen);

            addExtensionOfCRLDistributionPoints(v3CertGen);
            addExtensionOfOCSPNoCheck(v3CertGen);
            addExtensionOfAuthorityInfoAccess(v3CertGen);
            // A null issuer key, meant for the self-signed case, leaves out the authority key
            // identifier, while the subject key identifier is added in every case.
            if (isserPUBKEY != null)
                addExtensionOfAuthorityKeyIdentifier(v3CertGen, isserPUBKEY);

            addExtensionOfSubjectKeyIdentifier(v3CertGen, subjectPUBKEY);

            addExtensionOfCertificatePolicies(v3CertGen);

            addExtensionOfSubjectAlternativeName(v3CertGen);
            addExtensionOfPoisonMark(v3CertGen);
            addExtensionOfSCTs(v3CertGen);
            // Runs last, so the custom handler sees a builder that already holds every standard
            // extension.
            addExtensionOfCustom(v3CertGen);

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception that escapes discards the partly built builder, so callers get either
            // the builder or null.
            v3CertGen = null;
        }
        return v3CertGen;
    }

}
