/*
 * Maps a provider name, compared ignoring case, to one of three crypto device implementations.
 * newInstance builds a new object, while getInstance returns whatever that class's own getInstance
 * gives. An unrecognised name yields null, and a null name throws NullPointerException because it
 * is the receiver of equalsIgnoreCase.
 */
package com.alderel.cryptoDevice;

public class alderelCryptoDeviceFactory {
	/* 本地加密服务提供商实现唯一标识 */
	public static final String K_LOCAL_PROVIDER_NAME = "LocalCrypto";
	/* Datech服务提供商实现唯一标识 */
	public static final String K_DA_PROVIDER_NAME = "DatechCrypto";
	/* Swxa服务提供商实现唯一标识 */
	public static final String K_SWXA_PROVIDER_NAME = "SwxaJCE";
	
	public static alderelCryptoDevice newInstance (String providerName) {
		alderelCryptoDevice oCryptoDevice = null;
		if (providerName.equalsIgnoreCase(K_DA_PROVIDER_NAME)) {
			oCryptoDevice = new alderelDatechStd();
		} else if (providerName.equalsIgnoreCase(K_SWXA_PROVIDER_NAME)) {
			oCryptoDevice = new alderelSwxaStd();
		} else if (providerName.equalsIgnoreCase(K_LOCAL_PROVIDER_NAME)) {
			oCryptoDevice = new alderelLocalStd();
		}
		return oCryptoDevice;
	}
	
	public static alderelCryptoDevice getInstance (String providerName) {
		alderelCryptoDevice oCryptoDevice = null;
		if (providerName.equalsIgnoreCase(K_DA_PROVIDER_NAME)) {
			oCryptoDevice = alderelDatechStd.getInstance();
		} else if (providerName.equalsIgnoreCase(K_SWXA_PROVIDER_NAME)) {
			oCryptoDevice = alderelSwxaStd.getInstance();
		} else if (providerName.equalsIgnoreCase(K_LOCAL_PROVIDER_NAME)) {
			oCryptoDevice = alderelLocalStd.getInstance();
		}
		return oCryptoDevice;
	}
}
