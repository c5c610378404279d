package com.jalvadex.aliphonenumberauth.model;

/**
 * What a call hands to JS, turned into JSON by fastjson: code, msg and result.
 */
public class SDCallResult {
    private String code;
    private String msg;
    private String result;

    public SDCallResult(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
