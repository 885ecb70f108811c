/*
 * Static helpers that build random ID strings, one prefixed with the current time.
 */
package com.evtavik.bonus.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

public class UUIDGenerator {
    public static String getUUID(){
        String uuid = UUID.randomUUID().toString().replaceAll("-","").toUpperCase();
        return uuid;
    }

    public synchronized static String generateUniqueKey()
    {
        Random random=new Random();
        // r is always nine digits, so the key is 17 time digits plus 9, 26 characters.
        Integer r=random.nextInt(900000000)+100000000;
        DateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String timeStr=sdf.format( new Date() );
        return timeStr+r;

    }    

	public static String getRandomNmApt(int iDigits){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iDigits; i++) {
			// (random*7)%3 gives z=0 on three of the seven unit intervals and 1 or 2 on two each,
			// so lowercase comes up about 3/7 of the time.
			int z=(int)((Math.random()*7) % 3);
			if (z == 1){
				sb.append((char)(((int)(Math.random()*10)) + '0'));
			}else if(z== 2){
				sb.append((char)(((int)(Math.random()*((int)'Z' - (int)'A' + 1))) + (int)'A' ));
			}else{
				sb.append((char)(((int)(Math.random()*((int)'z' - (int)'a' + 1))) + (int)'a' ));
			}
		}
		return sb.toString();
	}

	public static String numbering(char machineId) {
		int hashCodeV = UUID.randomUUID().toString().hashCode();
        if(hashCodeV < 0) {//有可能是負數 
            hashCodeV = - hashCodeV; 
        } 
        // %015d pads the hash to 15 digits, so hash 123456 with 'A' gives "A000000000123456".
        return machineId + String.format("%015d", hashCodeV); 
	}

	public static void main(String[] args) {
		System.out.println(UUIDGenerator.generateUniqueKey());
	}
}
