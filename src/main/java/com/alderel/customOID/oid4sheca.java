/*
 * Reads the "custom" object of a certificate's extension JSON and adds each entry of its "value"
 * array to the builder as an extension, taking the OID and the PrintableString content from the
 * entry. One isCritical flag, read from the "custom" object itself, applies to every entry.
 */
package com.alderel.customOID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import com.alderel.safeengine.alderelCustomOID;

/**
 * 私有扩展: JSON 中 "custom":{"isCritical":false,"value":[{"oid":"...","val":"..."}]}
 * 每一项以 PrintableString 加入证书 (javasafeengine.getCertExtInfo 可读回)
 */
public class oid4sheca implements alderelCustomOID {

    final static private String K_JSON_KEY_CUSTOM =  ("custom");
    final static private String K_JSON_KEY_VALUE =  ("value");
    final static private String K_JSON_KEY_OID =  ("oid");
    final static private String K_JSON_KEY_VAL =  ("val");
    final static private String K_JSON_KEY_ISCRITICAL =  ("isCritical");

    @Override
    public void addExtensionOfCustomOID(X509v3CertificateBuilder certGen, String jsonExtendOIDDataBuffer) {
        try {
            JSONObject jsonCustom = new JSONObject(jsonExtendOIDDataBuffer).getJSONObject(K_JSON_KEY_CUSTOM);
            JSONArray jsonArr = jsonCustom.getJSONArray(K_JSON_KEY_VALUE);
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject oneElm = jsonArr.getJSONObject(i);
                // Arguments are evaluated before addExtension runs, so a missing isCritical throws
                // before the first entry is added. A failure on a later entry leaves the earlier
                // ones in the builder and skips the rest, because the catch only prints the
                // exception.
                certGen.addExtension(new ASN1ObjectIdentifier(oneElm.getString(K_JSON_KEY_OID)),
                        jsonCustom.getBoolean(K_JSON_KEY_ISCRITICAL),
                        new DERPrintableString(oneElm.getString(K_JSON_KEY_VAL)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
