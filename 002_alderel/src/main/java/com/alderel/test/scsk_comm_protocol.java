package com.alderel.test;

import org.json.JSONObject;

public class scsk_comm_protocol {
    public static final String[][] K_Test_ClassName=new String[][]{{"","scsk_j_test_makeCertWithCSR","","","",""},{"","","scsk_j_test_getVersion","","","",""},{"","scsk_j_test_verifyCert","","","","",""}};

    public String getResponse(String data){
        String ret="{code:-1}";
        try {
            JSONObject obj=new JSONObject(data);
            // "type" encodes the group in its hundreds and the function index in the remainder
            int execGroup=obj.getInt("type")/100;
            int execFN=obj.getInt("type")%100;
            Class<?> clz = Class.forName("com.alderel.test."+K_Test_ClassName[execGroup][execFN]);
            Object cmdHandle=clz.newInstance();
            CommandHandler handler=(CommandHandler)cmdHandle;
            ret=handler.process();
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return ret;
    }
}
