/*
 * Static helpers that build random strings with SecureRandom from fixed alphabets: letters plus
 * digits, digits only, and two variants that first seed one character of each required class and
 * then fill and shuffle. Each call creates its own SecureRandom, and only the constant alphabets
 * are shared.
 */
package com.mellavio.mail.service;

import java.security.SecureRandom;
import java.util.Random;

public class MailUtils {
    
    private static char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    private static char[] smallC = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static char[] capC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static char[] num = "0123456789".toCharArray();
    private static char[] specC = "~!@#$%^&*();:[]=".toCharArray();
    
    /**
     * Each of the length characters is drawn on its own from the 62-character alphanumeric set,
     * and a zero or negative length returns "".
     */
    public static String getRandom(int length) {
        
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
           char c = chars[random.nextInt(chars.length)];
           sb.append(c);
        }
        String ret = sb.toString();
        return ret;
     }

    /**
     * Digits only, so a length of 6 gives six digits that may begin with 0.
     */
    public static String getRandomNum(int length) {

        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char c = num[random.nextInt(num.length)];
            sb.append(c);
        }
        String ret = sb.toString();
        return ret;
    }

    /**
     * return at least low case, capital, number, and special char
     */
    public static String fullRandom(int len) {
        // Seeds one lowercase letter, one uppercase letter, one digit and one special character,
        // fills positions 4 to len-1 from the alphanumeric set, then shuffles. The result is never
        // shorter than 4: with len 2 it is still 4 long, and only the first 2 positions are
        // shuffled.
        String ret = null;
        Random random = new SecureRandom();
        
        StringBuilder sb = new StringBuilder();
        sb.append(smallC[random.nextInt(smallC.length)]);
        sb.append(capC[random.nextInt(capC.length)]);
        sb.append(num[random.nextInt(num.length)]);
        sb.append(specC[random.nextInt(specC.length)]);
        
        for (int i = 4; i < len; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
         }

        char[] f1 = sb.toString().toCharArray();
        
        int a = 0;
        int b = 0;
        int mx = 0;
        // reshufling
        for (int i=0;i<len;i++){
            a = random.nextInt(len);
            b = random.nextInt(len);
            mx = 10;
            while (a==b && mx-- >0)
                b = random.nextInt(len);
            
            if (a!=b){
                char tchar = f1[a];
                f1[a] = f1[b];
                f1[b] = tchar;
            }
        }
        
        ret = new String(f1);
        return ret;
    }
    
    /**
     * Same scheme as fullRandom but without the special character, so three seeded classes and
     * results at least 3 long.
     */
    public static String RandomStr(int len) {
        String ret = null;
        Random random = new SecureRandom();
        
        StringBuilder sb = new StringBuilder();
        sb.append(smallC[random.nextInt(smallC.length)]);
        sb.append(capC[random.nextInt(capC.length)]);
        sb.append(num[random.nextInt(num.length)]);
        
        for (int i = 3; i < len; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
         }

        char[] f1 = sb.toString().toCharArray();
        
        int a = 0;
        int b = 0;
        int mx = 0;
        // reshufling
        for (int i=0;i<len;i++){
            a = random.nextInt(len);
            b = random.nextInt(len);
            mx = 10;
            while (a==b && mx-- >0)
                b = random.nextInt(len);
            
            if (a!=b){
                char tchar = f1[a];
                f1[a] = f1[b];
                f1[b] = tchar;
            }
        }
        
        ret = new String(f1);
        return ret;
        
    }

    
}
