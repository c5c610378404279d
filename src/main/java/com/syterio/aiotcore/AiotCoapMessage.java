/*
 * Holds CoAP response codes, request method numbers and one mutable code byte. Each response code
 * packs its class into the top three bits and its detail into the low five, as the CoAP standard
 * defines.
 */
package com.syterio.aiotcore;

public class AiotCoapMessage{

    /**
     * Example: 2.01 is 2<<5 = 64, OR 1, giving 65; class 2 values stay below 128 and need no cast.
     */
    public static final byte COAP_CODE_201_CREATED					=((2<<5)|(1));
    public static final byte COAP_CODE_202_DELETED					=((2<<5)|(2));
    public static final byte COAP_CODE_203_VALID					=((2<<5)|(3));
    public static final byte COAP_CODE_204_CHANGED					=((2<<5)|(4));
    public static final byte COAP_CODE_205_CONTENT					=((2<<5)|(5));
    public static final byte COAP_CODE_231_CONTINUE					=((2<<5)|(31));
    /**
     * Class 4 and 5 values reach 128 or more, so they are cast to the signed byte: 4.04 is 128|4 =
     * 132, stored as -124.
     */
    public static final byte COAP_CODE_400_BAD_REQUEST				=(byte)((4<<5)|(0));
    public static final byte COAP_CODE_401_UNAUTHORIZED				=(byte)((4<<5)|(1));
    public static final byte COAP_CODE_402_BAD_OPTION				=(byte)((4<<5)|(2));
    public static final byte COAP_CODE_403_FORBIDDEN				=(byte)((4<<5)|(3));
    public static final byte COAP_CODE_404_NOT_FOUND				=(byte)((4<<5)|(4));
    public static final byte COAP_CODE_405_METHOD_NOT_ALLOWED		=(byte)((4<<5)|(5));
    public static final byte COAP_CODE_406_NOT_ACCEPTABLE			=(byte)((4<<5)|(6));
    public static final byte COAP_CODE_408_REQUEST_ENTITY_INCOMPLETE=(byte)((4<<5)|(8));
    public static final byte COAP_CODE_412_PRECONDITION_FAILED		=(byte)((4<<5)|(12));
    public static final byte COAP_CODE_413_REQUEST_ENTITY_TOO_LARGE	=(byte)((4<<5)|(13));
    public static final byte COAP_CODE_415_UNSUPPORTED_CONTENT_FORMAT=(byte)((4<<5)|(15));
    public static final byte COAP_CODE_500_INTERNAL_SERVER_ERROR	=(byte)((5<<5)|(0));
    public static final byte COAP_CODE_501_NOT_IMPLEMENTED			=(byte)((5<<5)|(1));
    public static final byte COAP_CODE_502_BAD_GATEWAY				=(byte)((5<<5)|(2));
    public static final byte COAP_CODE_503_SERVICE_UNAVAILABLE		=(byte)((5<<5)|(3));
    public static final byte COAP_CODE_504_GATEWAY_TIMEOUT			=(byte)((5<<5)|(4));
    public static final byte COAP_CODE_505_PROXYING_NOT_SUPPORTED	=(byte)((5<<5)|(5));

    //request method
    public static final byte COAP_METHOD_GET    =1;
    public static final byte COAP_METHOD_POST   =2;
    public static final byte COAP_METHOD_PUT    =3;
    public static final byte COAP_METHOD_DELETE =4;

    /**
     * setCode and getCode pass the byte through without checking it against the constants above.
     */
    private byte code;

    public void setCode(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
