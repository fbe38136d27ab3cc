/*
 * MD5 helpers that share one MessageDigest, created once in the static block. Each public method
 * is synchronized on the class, so one caller's reset, update and digest calls never mix with
 * another's on that shared object. On success each returns 32 lowercase hex characters; they
 * differ in input. md5Hex and md5HexPlatform hash the string's bytes in the platform default
 * charset, md5HexUtf8 and md5HexUtf8OrEmpty use UTF-8, and fileMd5 streams a file. ManSigner uses
 * md5HexUtf8OrEmpty.
 */
package com.calvidor.pay.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    protected static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e','f' };
    protected static MessageDigest MD5_DIGEST = null;
    /**
     * 输入字节转16进制，并添加到结果缓冲区
     */
    private static void appendHexByte(byte b, StringBuffer resultBuffer){
        // Example: byte 0xAB (-85) gives (b & 0xF0) >> 4 = 10, 'a', and b & 0xF = 11, 'b'; masking
        // before the shift keeps the sign bits out of the index.
        resultBuffer.append(HEX_DIGITS[(b & 0xF0) >> 4]);
        resultBuffer.append(HEX_DIGITS[b & 0xF]);
    }

    /*
     * 将字节数组，装换成字符串
     */
    private static String bytesToHex(byte[] bytes)
    {
        return bytesToHexRange(bytes, 0, bytes.length);
    }

    /**
     *
     * @param bytes 字节数组
     * @param offset 起始索引
     * @param length 连续读取长度
     */
    private static String bytesToHexRange(byte[] bytes, int offset,
                                          int length){
        // offset + length must not pass the array end, or bytes[i] throws.
        int end = offset + length;
        StringBuffer resultBuffer = new StringBuffer(2 * length);
        for (int i = offset; i < end; i++){
            appendHexByte(bytes[i], resultBuffer);
        }
        return resultBuffer.toString();
    }

    /**
     * 初始化摘要算法
     */
    static {
        // check existence of MD5 object
        try {
            MD5_DIGEST = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }


    public static final synchronized String md5Hex(String data) {
        byte[] bytes = data.getBytes();
        // reset drops any bytes left from an unfinished earlier use of the shared digest.
        MD5_DIGEST.reset();
        MD5_DIGEST.update(bytes);
        byte[] hash = MD5_DIGEST.digest();
        int length = hash.length;
        char[] buf = new char[length * 2];

        for (int l = 0, i = 0; i < length; ++i) {
            byte b = hash[i];
            // The shift sign-extends negative bytes, and & 0xf keeps only the high nibble: -85 >>
            // 4 is -6, and -6 & 0xf is 10.
            buf[l++] = HEX_DIGITS[(b >> 4) & 0xf];
            buf[l++] = HEX_DIGITS[b & 0xf];
        }

        return new String(buf);
    }


    public static final synchronized String md5HexUtf8(String data) {
        //设置摘要算法
        MD5_DIGEST.reset();
        try {
            MD5_DIGEST.update(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            //如果传入的数据无法编码，就会抛出异常，这里进行捕获
        }
        //生成最终信息摘要
        byte[] digest = MD5_DIGEST.digest();
        //定义字符串缓冲，用于存储摘要信息的十六进制值
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < digest.length; i++) {
            //转化为字符串
            if(Integer.toHexString(0xFF & digest[i]).length()==1){//判断长度，长度为1补0
                sb.append("0");
                sb.append(Integer.toHexString(0xFF & digest[i]));
            }else{
                sb.append(Integer.toHexString(0xFF & digest[i]));
            }
        }
        return sb.toString();
    }



    public static synchronized String md5HexPlatform(String toConvert){
        MD5_DIGEST.reset(); //设置摘要算法
        MD5_DIGEST.update(toConvert.getBytes()); //update为提交要进行加密的信息
        StringBuffer sb = new StringBuffer();
        byte[] digest = MD5_DIGEST.digest(); //生成最终的信息摘要
        for (int i = 0; i < digest.length; i++) {
            int val = digest[i];
               // Example: byte -16 becomes 240 and prints as "f0"; byte 5 stays below 16 and
               // prints as "05".
               if (val < 0) { //由于byte为有符号类型，遇到大于127的数字会得到一个负整数
                  val += 256;
               }
               if (val < 16){
                  sb.append("0");
               }
               sb.append(Integer.toHexString(val));
        }
	    return sb.toString();
    }
    public static synchronized String fileMd5(File file) throws IOException {
        MD5_DIGEST.reset();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at end of stream, and only the bytes actually read are hashed.
            while ((count = in.read(buffer)) > 0) {
                MD5_DIGEST.update(buffer, 0, count);
            }
        }

        return bytesToHex(MD5_DIGEST.digest());
    }



    /**
     * 线程安全，字符编码失败时返回""
     */
    public static synchronized String md5HexUtf8OrEmpty(String data) {
        //设置摘要算法
        MD5_DIGEST.reset();
        try {
            MD5_DIGEST.update(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // On encoding failure the caller gets an empty string instead of a hash.
            return "";
        }
        //生成最终信息摘要
        byte[] digest = MD5_DIGEST.digest();
        return bytesToHex(digest);
    }
}
