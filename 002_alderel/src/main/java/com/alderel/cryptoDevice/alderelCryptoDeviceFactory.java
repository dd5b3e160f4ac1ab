package com.alderel.cryptoDevice;

//统一设备接口的工厂：

public class alderelCryptoDeviceFactory {
  public static final String K_LOCAL_PROVIDER_NAME = "LocalCrypto";
  public static final String K_DA_PROVIDER_NAME    = "DatechCrypto";
  public static final String K_SWXA_PROVIDER_NAME  = "SwxaJCE";

  public static alderelCryptoDevice newInstance(String providerName){
    alderelCryptoDevice cd = null;

    if (providerName.equalsIgnoreCase(K_DA_PROVIDER_NAME)){
      cd = new alderelDatechStd();
    }
    else if (providerName.equalsIgnoreCase(K_SWXA_PROVIDER_NAME)){
      cd = new alderelSwxaStd();
    }
    else if (providerName.equalsIgnoreCase(K_LOCAL_PROVIDER_NAME)){
      cd = new alderelLocalStd();
    }

    return cd;
  }

  public static alderelCryptoDevice getInstance(String providerName){
    alderelCryptoDevice cd = null;

    if (providerName.equalsIgnoreCase(K_DA_PROVIDER_NAME)){
      cd = alderelDatechStd.getInstance();
    }
    else if (providerName.equalsIgnoreCase(K_SWXA_PROVIDER_NAME)){
      cd = alderelSwxaStd.getInstance();
    }
    else if (providerName.equalsIgnoreCase(K_LOCAL_PROVIDER_NAME)){
      cd = alderelLocalStd.getInstance();
    }

    return cd;
  }
}
