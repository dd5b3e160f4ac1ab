/*
 * Declares one hook that adds custom-OID extensions, described by a JSON string, to a certificate
 * builder before it is built.
 */
package com.alderel.safeengine;

import org.bouncycastle.cert.X509v3CertificateBuilder;

public interface alderelCustomOID {

    /**
     *
     * @param certGen                 X509v3CertificateBuilder实例
     * @param jsonExtendOIDDataBuffer 扩展字段OID的JSON数据定义
     *
     */
    void addExtensionOfCustomOID(X509v3CertificateBuilder certGen, String jsonExtendOIDDataBuffer);
}
