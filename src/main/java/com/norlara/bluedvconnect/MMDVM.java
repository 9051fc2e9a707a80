/*
 * Builds the byte frames sent to an MMDVM modem and decodes the frames it sends back, passing
 * D-STAR voice between the radio and a DCS or DPLUS network connection. Every frame is 0xE0, then
 * a length byte that counts the whole frame, then a type byte and a payload. parseFromRadio is fed
 * one byte at a time, gathers a frame in a static buffer and dispatches on its type. Headers
 * decide through canStream whether the voice and end frames that follow go to the network. Voice
 * goes to dcs or dplus according to information.m_dstar, and an end frame queues a locally built
 * reply through beepBack.
 */
package com.norlara.bluedvconnect;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MMDVM
{
	
	/**
	 * Receive buffer and write index are static, so every MMDVM instance shares one partial frame.
	 */
	static byte[] serial3_bufferM = new byte[127];
	static int serial3_buffer_input_pointerM = 0;
	/**
	 * Highest valid index of serial3_bufferM; the index wraps to 0 once it passes this, so a frame
	 * whose length byte is 127 or more never completes.
	 */
	static int ser3_in_buf_lenM = 126;
	DCSConnection dcs;	
	/**
	 * Cleared by a header whose UR field ends in a command letter, so the voice and end frames of
	 * that transmission are not forwarded; set again by the next full header.
	 */
	boolean canStream = true;
	
	/**
	 * Static, so the last modem version read by any instance is visible to all.
	 */
	public static String version = "";	
	/**
	 * Holds bytes 6 to 43 of the last received header frame of at least 44 bytes.
	 */
	private byte[] headerNew = new byte[38];
	DPLUSconnection dplus;
	private slowData slow;
	Context ctx;

	/** Silent AMBE voice with the sync pattern as slow data, for frame 0 of every 21. */
	public static final byte[] SYNC_FRAME_DATA_BYTES = {(byte)0x9E, (byte)0x8D, 0x32, (byte)0x88, 0x26, 0x1A, 0x3F, 0x61, (byte)0xE8, 0x55, 0x2D, 0x16};
	/** Silent AMBE voice with filler slow data (0x66 0x66 0x66, scrambled). */
	public static final byte[] NULL_FRAME_DATA_BYTES = {(byte)0x9E, (byte)0x8D, 0x32, (byte)0x88, 0x26, 0x1A, 0x3F, 0x61, (byte)0xE8, 0x16, 0x29, (byte)0xF5};
	
	public MMDVM(DCSConnection dcs, DPLUSconnection dplus,Context ctx)
	{
		this.ctx = ctx;
		this.dcs = dcs;
		this.dplus = dplus;
		slow = new slowData(ctx);
	}
	private void setVersion(String version)
	{
		MMDVM.version = version;
	}
	public String getVersion()
	{
		return version;
	}
	public byte[] setMMDVMmodeToDstar()
	{
		return new byte[]{};
	}
	/**
	 * Type 0x02 frame of 24 bytes; byte 1 must stay equal to the array length if fields are added
	 * or removed.
	 */
	public byte[] setMMDVMConfigToDSTAR()
	{
		Log.d("","Sending DSTAR MODE");
		// flags (simplex), modes (D-STAR only), TX delay / 10, mode (D-STAR), RX level,
		// CW id level, DMR colour code, DMR delay, osc. offset, TX levels D-STAR/DMR/YSF/P25,
		// TX and RX DC offset, NXDN TX level, YSF TX hang, POCSAG and FM TX level, P25 and
		// NXDN TX hang
		return new byte[]{(byte)0xE0, 24, 0x02, (byte)0x80, 0x01, 10, 1, (byte)128, (byte)128, 1, 0, (byte)128,
				(byte)128, (byte)128, (byte)128, (byte)128, (byte)128, (byte)128, (byte)128, 4, (byte)128, (byte)128, 5, 5};
	}
	/**
	 * Type 0x00 request; the modem's reply is handled by the 0x00 case of parseFromRadio, which
	 * stores the version.
	 */
	public byte[] getDeviceType()
	{
		return new byte[]{(byte)0xE0, 0x03, 0x00};
	}
	/**
	 * Type 0x01 request; byte 6 of the reply lands in information.dstarbuffer.
	 */
	public byte[] getDeviceStatus()
	{
		return new byte[]{(byte)0xE0, 0x03, 0x01};
	}
	/**
	 * Type 0x13 frame with no payload; beepBack queues it to close the reply transmission.
	 */
	public byte[] setDSTAREndQSO()
	{
		return new byte[]{(byte)0xE0, 0x03, 0x13};
	}
	
	/**
	 * Wraps 12 bytes of D-STAR voice and slow data in a 15-byte type 0x11 frame; voice must hold
	 * at least 12 bytes or arraycopy throws, and bytes past 12 are ignored.
	 */
	public byte[] makeDSTARVoiceMMDVM(byte[] voice)
	{
		byte[] dstarHeader = new byte[15];
		
		dstarHeader[0] = (byte)0xE0;
		dstarHeader[1] = (byte)0x0F;
		dstarHeader[2] = (byte)0x11;
		
		System.arraycopy(voice, 0, dstarHeader, 3, 12);
		
		return dstarHeader;
	}
	
	/**
	 * Turns a header received from the network into a 44-byte type 0x10 modem frame; the input
	 * must hold at least 41 bytes, which are copied to offset 3, and bytes 6-13, 14-21 and 22-29
	 * are then replaced with the reflector name, the user's call with module, and CQCQCQ.
	 */
	public byte[] makeDSTARHeaderMMDVM(byte[] headerFromInternet)
	{
		String text;
				
		// Taken from the input buffer as passed in; it is written low byte first into bytes 42 and
		// 43, replacing the two bytes the copy below puts there.
		int checksum = utils.crc16DSTAR(headerFromInternet, 0, 39);
		
		int header_len = 44;
		byte[] dstarHeader = new byte[header_len];
		dstarHeader[0] = (byte)0xE0;
		dstarHeader[1] = (byte)header_len;
		dstarHeader[2] = (byte)0x10;
		
		System.arraycopy(headerFromInternet, 0, dstarHeader, 3, 41);
		// The reflector name must have at least 8 characters, since charAt reads indexes 0 to 7.
		text = status.getReflectorNameStatus();
		
		
        for(int i=0; i<=7; i++)
        {
        	dstarHeader[i+6] = (byte)text.charAt(i);
        }
        
		// The callsign padded to 7 plus the one-character module fills the 8-byte field at 14.
		text = utils.rightPad(information.myDSTARCall.trim(), 7) + information.myDSTARCallModule;
		for(int i=0; i<=7; i++)
        {
        	dstarHeader[i+14] = (byte)text.charAt(i);
        }
		
		text = "CQCQCQ  ";
		for(int i=0; i<=7; i++)
        {
        	dstarHeader[i+22] = (byte)text.charAt(i);
        }
		
		dstarHeader[header_len-2] = (byte)(checksum & 0xFF);
    	checksum = checksum >> 8;
    	dstarHeader[header_len-1] = (byte)(checksum & 0xFF);
		
		utils.printWiresharkStyle(dstarHeader);
		
		return dstarHeader;
	}
	
	/**
	 * Builds and queues a reply transmission to the radio, called when the modem reports end of
	 * transmission: a CQCQCQ header carrying the user's own call, one sync voice frame, 21 filler
	 * frames and an end frame, 24 messages in all on bluetoothQueueOut.
	 */
	private void beepBack()
	{
		int headerLength = 41;
		
		byte dstarHeader[] = new byte[44];
		
		dstarHeader[0] = (byte)0xE0;
		dstarHeader[1] = (byte)0x2C;
		dstarHeader[2] = (byte)0x10;
		
		// Flag bytes 3-5 keep these values; bytes 6-41 are rewritten by the loops below and bytes
		// 42-43 by the checksum.
		dstarHeader[3] = (byte)0x01;
		dstarHeader[4] = (byte)0x00;
		dstarHeader[5] = (byte)0x00;
		
		dstarHeader[6] = (byte)'N';
		dstarHeader[7] = (byte)'0';
		dstarHeader[8] = (byte)'C';
		dstarHeader[9] = (byte)'A';
		dstarHeader[10] = (byte)'L';
		dstarHeader[11] = (byte)'L';
		dstarHeader[12] = (byte)' ';
		dstarHeader[13] = (byte)'G';
		
		dstarHeader[14] = (byte)'N';
		dstarHeader[15] = (byte)'0';
		dstarHeader[16] = (byte)'C';
		dstarHeader[17] = (byte)'A';
		dstarHeader[18] = (byte)'L';
		dstarHeader[19] = (byte)'L';
		dstarHeader[20] = (byte)' ';
		dstarHeader[21] = (byte)'D';
		
		dstarHeader[22] = (byte)'C';
		dstarHeader[23] = (byte)'Q';
		dstarHeader[24] = (byte)'C';
		dstarHeader[25] = (byte)'Q';
		dstarHeader[26] = (byte)'C';
		dstarHeader[27] = (byte)'Q';
		dstarHeader[28] = (byte)' ';
		dstarHeader[29] = (byte)' ';
		
		dstarHeader[30] = (byte)'N';
		dstarHeader[31] = (byte)'0';
		dstarHeader[32] = (byte)'C';
		dstarHeader[33] = (byte)'A';
		dstarHeader[34] = (byte)'L';
		dstarHeader[35] = (byte)'L';
		dstarHeader[36] = (byte)' ';
		dstarHeader[37] = (byte)' ';
		
		dstarHeader[38] = (byte)'7';
		dstarHeader[39] = (byte)'0';
		dstarHeader[40] = (byte)'5';
		dstarHeader[41] = (byte)' ';
		
		dstarHeader[42] = (byte)0x01;
		dstarHeader[43] = (byte)0xCD;
		
		
		String mycall,mycallG,mycallPadded,suffix;
		
		// Fields for bytes 6, 14 and 30: the call with its module, the call with G, and the call
		// padded to 8; the 4-character suffix at 38 is only padding.
		mycall = utils.rightPad(information.myDSTARCall.trim(), 7) + information.myDSTARCallModule;
		mycallG = utils.rightPad(information.myDSTARCall.trim(), 7) + "G";
		mycallPadded = utils.rightPad(information.myDSTARCall.trim(), 8);
		suffix = utils.rightPad("", 4);
		
		
		for(int i=0; i<8; i++)
        {
        	dstarHeader[i+6] = (byte)mycall.charAt(i);
        }
        
        for(int i=0; i<8; i++)
        {
        	dstarHeader[i+14] = (byte)mycallG.charAt(i);
        }

        for(int i=0; i<8; i++)
        {
        	dstarHeader[i+22] = (byte)"CQCQCQ  ".charAt(i);
        }

		for(int i=0; i<8; i++)
        {
        	dstarHeader[i+30] = (byte)mycallPadded.charAt(i);
        }
		for(int i=0; i<4; i++)
        {
        	dstarHeader[i+38] = (byte)suffix.charAt(i);
        }
		
		// Computed from offset 3, skipping the modem's 0xE0, length and type bytes, then stored
		// low byte first at 42 and 43.
		int checksum = utils.crc16DSTAR(dstarHeader, 3, headerLength + 1);
		Log.d("","" + Integer.toHexString(checksum) + " : " + checksum);
		
		dstarHeader[42] = (byte)(checksum & 0xFF);
    	checksum = checksum >> 8;
    	dstarHeader[43] = (byte)(checksum & 0xFF);
		
    	bluetoothQueueOut.add(dstarHeader);
    	bluetoothQueueOut.add(makeDSTARVoiceMMDVM(SYNC_FRAME_DATA_BYTES));
    	// i runs from 0 to 20, so 21 filler frames follow the one sync frame, 22 voice frames in
    	// all.
    	for(int i = 0; i <= 20; i++)
		{
			bluetoothQueueOut.add(makeDSTARVoiceMMDVM(NULL_FRAME_DATA_BYTES));
		}
    	bluetoothQueueOut.add(setDSTAREndQSO());
	}
	
	/**
	 * Builds a 12-byte type 0x04 frame from information.frequency, used as both the receive and
	 * the transmit frequency.
	 */
	public byte[] setFrequency()
	{
		int frequency = information.frequency;
		byte[] freqData = new byte[12];
		
		freqData[0] = (byte)0xE0;
		freqData[1] = (byte)12;
		freqData[2] = (byte)0x04;
		freqData[3] = 0;
		
		// RX frequency, little endian
		freqData[4] = (byte)(frequency & 0xFF);
    	// Each shift brings the next byte down: 145500000 (0x08AC2760) gives 60 27 AC 08 in bytes
    	// 4-7.
    	frequency = frequency >> 8;
    	freqData[5] = (byte)(frequency & 0xFF);
        frequency = frequency >> 8;
        freqData[6] = (byte)(frequency & 0xFF);
        frequency = frequency >> 8;
        freqData[7] = (byte)(frequency & 0xFF);

        // TX frequency, same value
        freqData[8] = freqData[4];
        freqData[9] = freqData[5];
        freqData[10] = freqData[6];
        freqData[11] = freqData[7];
        
        StringBuilder sb2 = new StringBuilder();
	    for (int i = 0; i < 12; i++) { 
			sb2.append(String.format("", freqData[i])); }

	    Log.d("freqDSTAR","frequency : " + sb2.toString());
		
		return freqData;
	}
	
	
	// Collects bytes of a frame: 0xE0, length, type, payload
	public void parseFromRadio(byte buffer)
	{	
		// Each byte is stored first, then the index advances; past index 126 it wraps to 0.
		serial3_bufferM[serial3_buffer_input_pointerM] = buffer;
		serial3_buffer_input_pointerM++;
        if(serial3_buffer_input_pointerM > ser3_in_buf_lenM)
        	serial3_buffer_input_pointerM = 0;
        
    	
        // Until index 0 holds 0xE0 the index is reset, so each stray byte is written to index 0
        // and overwritten by the next, and framing resumes at the first 0xE0.
        if(serial3_bufferM[0] != (byte)0xE0)
        {
        	serial3_buffer_input_pointerM = 0;
        }
        
        if((0xFF & serial3_bufferM[0]) == 0xE0)
        {
           if(serial3_buffer_input_pointerM >= 3)
           {
        	   // A frame is complete once the stored count reaches its length byte, which counts
        	   // the 0xE0, length and type bytes too; a voice frame of length 15 completes on its
        	   // 15th byte.
        	   if(serial3_buffer_input_pointerM >= (0xFF & serial3_bufferM[1]))
        	   {
        		   
        		// Only this frame's bytes are copied, so each handler checks len before reading a
        		// fixed offset.
        		int len = 0xFF & serial3_bufferM[1];
        		byte arr[] = new byte[len];
   				
        		System.arraycopy(serial3_bufferM, 0, arr, 0, 0xFF & serial3_bufferM[1]);
   				
        		if(serial3_buffer_input_pointerM >= 3)
    			{
	   				 // Frames shorter than 3 bytes map to -1 and fall to the default case.
	   				 switch(len >= 3 ? 0xFF & arr[2] : -1)
	   				 {
	   					 case 0x00:
	   						Log.d("","Get version");
	   						String versionFromDevice = "";
	   						// Version text starts at byte 4, so a 20-byte reply gives 16
	   						// characters, cut to 15 below.
	   						if(len > 4)
	   						{
	   							versionFromDevice =  new String(arr, 4, (0xFF & arr[1]) - 4);
	   						}
	   						Log.d("",versionFromDevice);
	   						if(versionFromDevice.length() > 15)
	   						{
	   							versionFromDevice = versionFromDevice.substring(0, 15);
	   						}
	   						// Broadcast to the UI first, then stored in the static version.
	   						mmdvmStatus(versionFromDevice);
	   						
	   						setVersion(versionFromDevice);
	   						break; 
	   						
	   					 case 0x01:
	   						Log.d("","Get status");
							if(len > 6)
							{
								information.dstarbuffer = arr[6];
							}

	   					 break;

	   					 
	   					 case 0x10: // HEADER
	   						Log.d("","Get HEADER");
	   						// Recreated for every header, so a header shorter than 44 bytes leaves
	   						// it all zeros.
	   						headerNew = new byte[38];
	   						if(len >= 44)
	   						{
	   							System.arraycopy(arr, 6, headerNew, 0, 38);
	   						}
	   						StringBuilder sb3 = new StringBuilder();
	   					    for (int i = 0; i < len; i++) { 
	   					    	sb3.append(String.format("", arr[i])); 
	   					   	}
	   					    Log.d("","Header : " + sb3.toString());

	   						// UR sits at 22-29, the caller at 30-37 and the suffix at 38-41; when
	   						// len is under 42, canStream keeps its value from the previous header.
	   						if(len>=42)
	   						{
	   							byte[] call = new byte[8];
	   							
	   							System.arraycopy(arr, 30, call, 0, 8);
	   									
	   							String callStringFromRadio = new String(call);
	   							
	   							Log.d("call","Call from header : [" + callStringFromRadio + "]");
	   							
	   							byte[] callSmall = new byte[4];								
	   							System.arraycopy(arr, 38, callSmall, 0, 4);
	   									
	   							String callSuffix =  utils.cleanAndConvertStringForSuffix(new String(callSmall));
								
								callSuffix = utils.rightPad(callSuffix, 4);
								
								Log.d("call","CallSmalll from header : [" + callSuffix + "]");

								updateCall(callStringFromRadio, callSuffix);
								
								information.callFromRadio = callStringFromRadio;
								
								information.callFromRadioSmall = utils.rightPad(callSuffix, 4);

								byte[] ul = new byte[8];
								System.arraycopy(arr, 22, ul, 0, 8);
								String UlString = new String(ul);
								Log.d("","Header UL [" + UlString + "]");
								
								// Reset here so an ordinary header that follows a command header
								// streams again.
								canStream = true;
								// Last character of the UR field selects a command
								switch(UlString.charAt(7))
								{
								case 'U':
									canStream = false;
									Log.d("","Linklin from : " + UlString);
									DSTARSelector select = new DSTARSelector();
									select.link(ctx);
									select.disconnect();
									break;
								case 'L':
									canStream = false;
									Log.d("","Link to : " + UlString);
									// Rebuilds the target as six characters, a space and the
									// module, so UR "REF001CL" becomes "REF001 C".
									String finalUlString = UlString.substring(0, 6) + " " + UlString.charAt(6);
									DSTARSelector select2 = new DSTARSelector();
									select2.link(ctx);
									select2.disconnect();
									select2.connect(finalUlString);
									
									break;
								// Only asks the UI to refresh reflector status; nothing is sent to
								// the network.
								case 'I':
									canStream = false;
									connectionStatus();
									Log.d("","INFORMATION : " + UlString);
									break;
								// Any other last letter is a normal transmission: for REF and XRF
								// two control frames go to dplus, while DCS and XLX send nothing
								// here.
								default :
									if(information.m_dstar == information.DSTAR.REF)
									{
										dplus.makeControlFrame();
										dplus.makeControlFrame();
									}
									else if(information.m_dstar == information.DSTAR.XRF)
									{
										dplus.makeControlFrame();
										dplus.makeControlFrame();
									}
									break;
								}
	   						}
											
	   						Log.d("","0x10 - Received DSTAR HEADER - START");
	   					 break;
	   					 
	   					 case 0x11: // VOICE
	   						// The 12 payload bytes start at offset 3, and their last 3 are slow
	   						// data, decoded before the frame is forwarded.
	   						if(canStream && len >= 15)
							{
								byte[] newArr = new byte[12];
								System.arraycopy(arr, 3, newArr, 0, 12);
								
								byte[] slowDataBytes = new byte[3];
								System.arraycopy(newArr, 9, slowDataBytes, 0, 3);
								slow.slowDavid(slowDataBytes);
								
								// DCS and XLX share dcs, REF and XRF share dplus; any other mode
								// drops the frame.
								switch (information.m_dstar)
								{
									case DCS:
										dcs.makeFrame(newArr, false);
									break;
									case XLX:
										dcs.makeFrame(newArr, false);
									break;
									case REF:
										dplus.makeVoiceFrame(newArr);
									break;
									case XRF:
										dplus.makeVoiceFrame(newArr);
									break;
								}
								 
							}
							else
							{
								Log.d("","CAN NOT STREAM!!!!!!!");
							}
	   						
	   					 break;
	   					 
	   					 case 0x12: // LOST
	   						 Log.d("","0x12 - Transmission lost");
	   						 // Blank 8- and 4-character strings clear the displayed call and
	   						 // suffix.
	   						 updateCall("        ","    ");
	   					 break;
	   					 
	   					 case 0x13: // END OF TRANSMISSION
	   						Log.d("","0x13 - Received END of transmission");
	   						// The reply is queued even when canStream is false; only the network
	   						// end frame depends on it.
	   						beepBack();
	   						
	   						if(canStream)
							{
		   						switch (information.m_dstar)
		   						{
		   							case XLX:
		   								dcs.sendEndFrame();
		   							break;
		   							case DCS:
		   								dcs.sendEndFrame();
		   							break;
		   							case REF:
		   								dplus.sendEndFrame();
		   							break;
		   							case XRF:
		   								dplus.sendEndFrame();
		   							break;
		   						}
							}
	   						
	   						updateCall("        ","    ");
	   					 
	   					 break;

	   					 case 0x70:
	   						Log.d("","ACK from type : ");
	   					 break;
	   					 
	   					 case 0x7F:
	   						// Guarded because bytes 3 and 4 are read.
	   						if(len >= 5)
	   						{
	   							Log.d("","0x7F - Received ACK ERROR from type : " + String.format("", arr[3]) + " Reason : " + String.format("", arr[4]));
	   						}
	   					 break;
	   					 
	   					 case 0xF0:
	   						Log.d("","0xF0 - Received DEBUG");
	   					 break;
	   					 
	   					 case 0xF1:
	   						Log.d("","0xF1 - Received DEBUG");
	   					 break;
	   					 
	   					 case 0xF2:
	   						Log.d("","0xF2 - Received DEBUG");
	   					 break;
	   					 
	   					 case 0xF3:
	   						Log.d("","0xF3 - Received DEBUG");
	   					 break;
	   					 
	   					 default:
							Log.d("","Undecoded information");
	   					 break;
	   				 }

	   				 // Resetting the index and clearing byte 0 make the next frame wait for a
	   				 // fresh 0xE0.
	   				 serial3_buffer_input_pointerM = 0;
			         serial3_bufferM[0] = 0;
    			}
        	   }
           }
        }
	}
	
	
	
	
	/**
	 * setPackage limits delivery to this app; MyAppWidget reads the call extra to update its text.
	 */
	private void updateCall(String call, String smallcall)
	{
		Intent intent = new Intent("com.norlara.bluedvconnect.UPDATE_CALL");
		intent.setPackage(ctx.getPackageName());
		intent.putExtra("call", call);
		intent.putExtra("callsmall", smallcall);
		ctx.sendBroadcast(intent);
	}
	
	private void mmdvmStatus(String mmDVMData)
	{
		Intent intent = new Intent("com.norlara.bluedvconnect.UPDATE_MMDVM_STATUS");
		intent.setPackage(ctx.getPackageName());
		intent.putExtra("mmdvmstatus", mmDVMData);
		ctx.sendBroadcast(intent);
	}
	
	private void connectionStatus()
	{
		Intent intent = new Intent("com.norlara.bluedvconnect.ACTION_UPDATE_REFLECTOR_STATUS2");
		intent.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}
}
