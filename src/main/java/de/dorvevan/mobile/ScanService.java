/*
 * Scans one package on each start request and reports what it finds. onStart loads settings and
 * may go foreground. When real-time protection is on, it calls initDefinitions, which decrypts two
 * bundled definition files into private storage and parses them into pattern arrays and an MD5
 * blacklist. It then calls scanApk, which feeds each zip entry of the "job" path through
 * matchEntry and containsSignature. Only if nothing matched does checkHash compare the whole
 * file's digest with the blacklist. Each hit goes through reportMatch, which counts it and
 * launches AlertActivity. The definition arrays, counters and current-entry buffer are instance
 * fields shared by these methods, so initDefinitions must run before any scanning. The decrypted
 * files are deleted afterwards, and the service stops after one request.
 */
package de.dorvevan.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ScanService extends Service {


	/**
	 * Set up in initDefinitions. They are static so the static decryptStream can read through
	 * dcipher, which means initDefinitions has to run first.
	 */
	private static Cipher ecipher;
	private static Cipher dcipher;


	//fuellt Definitionen fuer das im Paket enthaltene Scansystem
	private int[] fileType;
	/**
	 * These are parallel arrays indexed by definition number. fileType picks which entries a
	 * definition applies to, patternCount says how many of the four pattern rows are filled, and
	 * requiredMatches is how many patterns must be found.
	 */
	private int[] patternCount;
	private int[] requiredMatches;
	/**
	 * Index 0 of each row holds the pattern length and indexes 1 onward hold the bytes. With 20
	 * slots, a pattern longer than 19 bytes throws while parsing.
	 */
	private byte[][] patternsPrimary;
	private byte[][] patternsSecondary;
	private byte[][] patternsTertiary;
	private byte[][] patternsQuaternary;
	private String[] malwareNames;

	private static int limit = 48;

	private final static byte[] keyMaterial = {0,0,0,0,0,0,0,0};
	private static byte[] desIv = { (byte)0xb2, 0x12, (byte)0xd5, (byte)0xb2, 0x44, 0x21, 0x44, 0x21 };

	//fuellt Definitionen fuer die im Paket enthaltenen bekannten Malware Hashes
	private String[] blacklistNames;
	/**
	 * Hex MD5 strings, compared case-insensitively with the 32-digit digest built in checkHash.
	 */
	private String[] blacklistHashes;
	private String hexDigest;
	private int hashLength;
	private int blacklistCount;

	private int fileSize;
	/**
	 * detectionCount is reset in initDefinitions and tested at the end of onStart. foundCount is
	 * reset per scan and decides whether checkHash runs.
	 */
	private int detectionCount;
	private int scannedFiles;
	private int matchCount;

	private String fileExtension;
	private String currentName;
	private String jobName;
	private String[] jobList;
	private String jobPath;

	private Intent serviceIntent;
	private Intent alertIntent;
	private Notification foregroundNotification;

	private Bundle extras;
	private String eraseName;
	private int hitCount;


	//Einstellungen
	private SharedPreferences options;
	private boolean fastScan = false;
	private boolean realtimeOn = true;
	private boolean soundEnd = true;
	private boolean checkSettings = true;
	private boolean checkSysApp = false;
	private boolean writeLogs = false;
	private boolean showIcon = false;
	private boolean isDexFile = false;
	private boolean isElfFile = false;
	private boolean ignoreFlag = false;
	private boolean pendingStop = false;
	private boolean debugMode = false;

	//Scan-Pool fuer Malware Signaturen
	private int definitionCount;

	private byte[] fileBytes;

	private String entryName;

	private int patternLength,byteValue;

	private String line;
	private int foundCount = 0;
	private boolean hashMatch = false;

	/**
	 * Static and changed in place: onStart writes some entries and initDefinitions another. The
	 * key reaches its final form only when onStart runs before initDefinitions.
	 */
	private static final byte[] keyBytes = {0,0,0,0,0,0,0,0}; 	//65 ~ A - 90 ~ Z (cap) - 97 ~ a - 122 ~ z

	private void initDefinitions() {
		scannedFiles = 0;
		detectionCount = 0;
		hitCount = 0;

		try {
			keyBytes[6] = 50;
			try {
				//ENTSCHLUESSELUNG

				SecretKeySpec key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "DES");

				IvParameterSpec paramSpec = new IvParameterSpec(desIv);

				// CBC decryption must use the same IV as encryption, which here is desIv.
				ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

				// CBC requires an initialization vector
				ecipher.init(Cipher.ENCRYPT_MODE, key,paramSpec);
				dcipher.init(Cipher.DECRYPT_MODE, key,paramSpec);

				File filesDir = getFilesDir();
				// Old copies are deleted and empty files created first. If decryption fails,
				// parsing then meets an empty file, nextLine throws, and the catch leaves no
				// definitions loaded.
				String patternPath = filesDir.getCanonicalPath()+ "/" + "defipa.dat";
				File patternFile = new File(patternPath);
				if(patternFile.exists()) { 
					patternFile.delete();
				}
				patternFile.createNewFile();

				String blacklistPath = filesDir.getCanonicalPath()+ "/" + "defibl.dat";
				File blacklistFile = new File(blacklistPath);
				if(blacklistFile.exists()) { 
					blacklistFile.delete();
				}
				blacklistFile.createNewFile();


				//Input
				InputStream patternIn = getAssets().open("definitions-pa.dat"); 

				//Output
				OutputStream out = new FileOutputStream(patternFile);

				decryptStream(patternIn,out);

				InputStream blacklistIn = getAssets().open("definitions-bl.dat"); 

				//Output
				OutputStream blacklistOut = new FileOutputStream(blacklistFile);

				decryptStream(blacklistIn,blacklistOut);



			} catch (Exception e) {
				e.printStackTrace();
			}


			File rfilesDir = getFilesDir();
			String rFileIn = rfilesDir.getCanonicalPath()+ "/" + "defipa.dat";			
			FileInputStream rfis = new FileInputStream(rFileIn);

			Scanner rscan = new Scanner(rfis);

			// The first token of the header line is skipped. The second is the number of
			// definition lines that follow.
			line = rscan.nextLine();       
			StringTokenizer lst = new StringTokenizer(line,",");

			lst.nextToken();
			definitionCount = Integer.parseInt(lst.nextToken());

			malwareNames = new String[definitionCount];
			fileType = new int[definitionCount];
			patternCount = new int[definitionCount];
			requiredMatches = new int[definitionCount];
			patternsPrimary = new byte[definitionCount][20];
			patternsSecondary = new byte[definitionCount][20];
			patternsTertiary = new byte[definitionCount][20];
			patternsQuaternary = new byte[definitionCount][20];

			// Each line reads: name, fileType, patternCount, requiredMatches, then for each
			// pattern its length followed by that many byte values. For example
			// "X,3,2,2,3,1,2,3,2,9,9" gives the patterns {1,2,3} and {9,9}, both required, applied
			// to DEX entries.
			for (int a = 0; a < definitionCount; a++) {
				line = rscan.nextLine();                     
				lst = new StringTokenizer(line,",");
				malwareNames[a] = lst.nextToken();

				fileType[a] = Integer.parseInt(lst.nextToken());
				patternCount[a] = Integer.parseInt(lst.nextToken());
				requiredMatches[a] = Integer.parseInt(lst.nextToken());

				// A fifth or later pattern is still read off the line, keeping the tokens aligned,
				// but is stored nowhere.
				for (int b = 0; b < patternCount[a]; b++) {
					patternLength = Integer.parseInt(lst.nextToken());
					if (b == 0)
						patternsPrimary[a][0] = (byte)patternLength;
					if (b == 1)
						patternsSecondary[a][0] = (byte)patternLength;
					if (b == 2)
						patternsTertiary[a][0] = (byte)patternLength;
					if (b == 3)
						patternsQuaternary[a][0] = (byte)patternLength;

					for (int c = 1; c < patternLength+1; c++) {
						byteValue = Integer.parseInt(lst.nextToken());
						if (b == 0)
							patternsPrimary[a][c] = (byte)byteValue;
						if (b == 1)
							patternsSecondary[a][c] = (byte)byteValue;
						if (b == 2)
							patternsTertiary[a][c] = (byte)byteValue;
						if (b == 3)
							patternsQuaternary[a][c] = (byte)byteValue;
					}
				}
			}
			rscan.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}


		try {
			File rfilesDir = getFilesDir();
			String rFileIn = rfilesDir.getCanonicalPath()+ "/" + "defibl.dat";                       
			FileInputStream rfis = new FileInputStream(rFileIn);

			Scanner rscan = new Scanner(rfis);

			line = rscan.nextLine();       
			StringTokenizer lst = new StringTokenizer(line,",");

			lst.nextToken();
			blacklistCount = Integer.parseInt(lst.nextToken());

			blacklistNames = new String[blacklistCount];
			blacklistHashes = new String[blacklistCount];

			// Each blacklist line holds a name, then a hash.
			for (int a = 0; a < blacklistCount; a++) {
				line = rscan.nextLine();                     
				lst = new StringTokenizer(line,",");

				blacklistNames[a] = lst.nextToken();

				blacklistHashes[a] = lst.nextToken();
			}
			rscan.close();

		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * index points into blacklistNames when checkHash has set hashMatch, otherwise into
	 * malwareNames. Notification id 9 is also used by the clean and disabled notices in onStart,
	 * so they replace one another.
	 */
	private void reportMatch(int index) {
		detectionCount++;
		foundCount++;
		if (hashMatch)
			currentName = blacklistNames[index];
		else
			currentName = malwareNames[index];
	    if (showIcon) {
	    	NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    	Notification notification = new Notification(R.drawable.logo_free8, getString(R.string.titel), System.currentTimeMillis());
	    	notification.setLatestEventInfo(this, getString(R.string.titel), getString(R.string.alertNote) + " " + currentName, null);
	    	notification.defaults = Notification.DEFAULT_SOUND;
	    	nm.notify(9, notification);
	    }
	    
	    alertIntent = new Intent(this, AlertActivity.class);
	    // NEW_TASK is required to start an activity from a service context.
	    alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    alertIntent.putExtra("malname", currentName);
	    alertIntent.putExtra("erasename",eraseName);
	    startActivity(alertIntent);
	}

	

	private static void decryptStream(InputStream input, OutputStream out)  {
		try {
			// Bytes written to out are decrypted
			byte[] buf = new byte[1024];

			// Read in the decrypted bytes and write the cleartext to out
			int numRead;
			
			// CipherInputStream decrypts as it reads and strips the padding at the end. read
			// returns -1 at end of stream, which ends the loop.
			CipherInputStream cis = new CipherInputStream(input, dcipher);
			
			while ((numRead = cis.read(buf)) >= 0) {
				out.write(buf, 0, numRead);
			}

			cis.close();
			input.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each non-directory entry is read into a new buffer of its declared size, capped at 5 MB, so
	 * only the first 5 MB of a larger entry are checked. getSize returns -1 when the size is
	 * unknown; that case and entries under 5 bytes get a zero-filled 5-byte buffer, so the magic
	 * checks in matchEntry can always index 0 to 3.
	 */
	private void scanApk(String file) {
		try {
			ZipFile zipfile = new ZipFile(file);
			for (final Enumeration entries = zipfile.entries(); entries.hasMoreElements();) {

				final ZipEntry zipEntry = (ZipEntry)entries.nextElement();
				InputStream is = null;
				if (!zipEntry.isDirectory()) {
					fileSize = (int) zipEntry.getSize();
					if (fileSize > 5*1024*1024) {
						fileBytes = new byte[5*1024*1024];
					}
					else if (fileSize < 5) {
						fileBytes = new byte[5];
						for (int a=0;a<5;a++)
							fileBytes[a]=0;
					}
					else {
						fileBytes = new byte[fileSize];
					}

					try {
						is = zipfile.getInputStream(zipEntry);
						entryName = zipEntry.getName();
						// Takes the last four characters, e.g. ".png" for "res/a.png". A name
						// shorter than four characters makes substring throw, and the catch below
						// handles it.
						fileExtension = entryName.substring(entryName.length()-4, entryName.length());

						scannedFiles++;
						int offset = 0;int numRead = 0;
						// Loops because a single read may return fewer bytes than asked. -1 ends
						// it early.
						while (offset < fileBytes.length) {
							numRead = is.read(fileBytes, offset, (fileBytes.length - offset));
							if (numRead < 0) break;
							offset += numRead;
	                    }
						is.close();

					} catch (Exception e1) {
						e1.printStackTrace();
					}

					// Runs even if reading failed, on whatever bytes were filled.
					matchEntry();
				}
			}
			zipfile.close();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * subset[0] is the pattern length and subset[1..length] the pattern. Tracing array {1,1,2}
	 * with pattern {1,2}: at a=0 matchPos becomes 1. At a=1 there is a mismatch, so a goes back to
	 * 0 and the loop moves it to 1. Then 1 matches, and at a=2 the byte 2 brings matchPos to 2,
	 * which returns true. An empty array returns false.
	 */
	private static boolean containsSignature(byte[] array,byte[] subset)
	{
		int arraySize = array.length;
		byte length = subset[0];
		int matchPos = 0;

		for (int a=0;a<arraySize;a++)
		{
			// On a mismatch, matching restarts one byte after where this attempt began.
			if (array[a] == subset[matchPos+1])
				matchPos++;
			else {
				a -= matchPos;
				matchPos = 0;
			}

			if (matchPos == length)	return true;
		}

		return false;
	}

	/**
	 * Removes the decrypted plaintext copies. It runs after each match, after the scan and in the
	 * error path of onStart.
	 */
	private void deleteDefinitions() {
		try {

			File rfilesDir = this.getFilesDir();
			String rFileIn = rfilesDir.getCanonicalPath()+ "/" + "defipa.dat";			
			File oldFile = new File(rFileIn);

			if(oldFile.exists()) { 
				oldFile.delete();
			}

			rfilesDir = this.getFilesDir();
			rFileIn = rfilesDir.getCanonicalPath()+ "/" + "defibl.dat";
			oldFile = new File(rFileIn);
			if(oldFile.exists()) { 
				oldFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Streams the file through MD5 in 8 KB blocks. BigInteger.toString(16) drops leading zeros, so
	 * the result is left-padded to 32 digits. For example, a digest whose first byte is 0x0a gives
	 * 31 digits before padding.
	 */
	private void checkHash(String currentApk) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			File f = new File(currentApk);
			InputStream is = new FileInputStream(f);
			byte[] buffer = new byte[8192];
			int read = 0;
			while( (read = is.read(buffer)) > 0) {
				md.update(buffer, 0, read);
			}
			is.close();
			byte[] md5 = md.digest();
			hexDigest = new BigInteger(1, md5).toString(16);

			hashLength = hexDigest.length();
			if (hashLength < 32) {
				while (32 - hashLength > 0) {
					hexDigest = "0" + hexDigest;
					hashLength++;
				}
			}

			for (int c = 0; c < blacklistCount; c++) {
				if (hexDigest.equalsIgnoreCase(blacklistHashes[c])) {

					hashMatch = true;
					reportMatch(c);

					deleteDefinitions();
					stopService(serviceIntent);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();		
		}     		
	}	

	private void matchEntry()
	{
		isDexFile = false;
		isElfFile = false;

		// DEX files begin with "dex", and ELF files begin with 0x7F followed by "ELF", so the ELF
		// test checks bytes 1 to 3.
		if (fileBytes[0] == 100 && fileBytes[1] == 101 && fileBytes[2] == 120)
			isDexFile = true;
		if (fileBytes[1] == 69 && fileBytes[2] == 76 && fileBytes[3] == 70)
			isElfFile = true;

		if (isDexFile || isElfFile)
		{
			if (!(fileExtension.equalsIgnoreCase(".png")) && !(fileExtension.equalsIgnoreCase(".jpg")) && !(fileExtension.equalsIgnoreCase(".gif")));

		}
		for (int a = 0;a < definitionCount;a++)
		{
			// fileType 3 applies to DEX entries, 2 to ELF, 9 to every entry, and 1 to entries
			// whose declared size is at most 128 bytes (including -1). Any other value never
			// applies.
			if ((isDexFile && fileType[a]==3) || (isElfFile && fileType[a]==2) || fileType[a]==9 || (fileType[a] == 1 && fileSize <= 128))
			{
				matchCount = 0;

				// Later patterns are tested only when the primary is found. For patternCount 3 and
				// requiredMatches 2, finding the primary and the tertiary gives matchCount 2 and a
				// report. A requiredMatches of 0 reports every entry the definition applies to.
				if (containsSignature(fileBytes,patternsPrimary[a]))	matchCount++;

				if (matchCount == 1)
				{
					if 		((patternCount[a] > 1) && containsSignature(fileBytes,patternsSecondary[a]))												matchCount++;
					if 		((patternCount[a] > 2) && containsSignature(fileBytes,patternsTertiary[a]))												matchCount++;
					if 		((patternCount[a] > 3) && containsSignature(fileBytes,patternsQuaternary[a]))											matchCount++;
				}
				
				if (matchCount >= requiredMatches[a])	{
					reportMatch(a);

					deleteDefinitions();
					stopService(serviceIntent);
				}
			}
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) { 
		try {
			serviceIntent = intent;

			options = this.getSharedPreferences("Options", MODE_PRIVATE);

			try {
				fastScan = options.getBoolean("fastScan",false);
				soundEnd = options.getBoolean("soundEnd",true);
				checkSettings = options.getBoolean("pruefeSettings",true); 
				checkSysApp = options.getBoolean("pruefeSysApp",false); 

				realtimeOn = options.getBoolean("realtimeOn",true);
				showIcon = options.getBoolean("showIcon",false);
				writeLogs = options.getBoolean("writeLogs",false);
				options.getBoolean("permissionFilter",false);

			} catch (Exception e) {                
				e.printStackTrace();
			}

	    	//Echtzeitschutz Notification
			if (realtimeOn) {	
				String tickerText = getString(R.string.notTicker);
				long when = System.currentTimeMillis();		
				
				Intent notIntent = new Intent(this, InActivatorActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notIntent, 0);
				foregroundNotification = new Notification(R.drawable.lupe, tickerText, when);
				foregroundNotification.setLatestEventInfo(this, getString(R.string.titel), tickerText, pendingIntent);	    		
				// Id 8 keeps the service in the foreground while it scans.
				startForeground(8, foregroundNotification);
			}

			extras = intent.getExtras();

			String readMe = getString(R.string.hidden2);
			// A key byte depends on this resource string, so editing the resource changes the
			// decryption key.
			if (readMe.substring(5, 6).equals("i"))
				keyBytes[5] = 98;			

			// Raises the Dalvik minimum heap to 12 MB before the scan allocates buffers of up to 5
			// MB.
			VMRuntime.getRuntime().setMinimumHeapSize(1024*1024*12);

			keyBytes[2] = 121;
			if (realtimeOn) {
				try {																						
					// A missing extras bundle makes this throw and skips the scan. A missing "job"
					// leaves jobList[0] null, and the hash check below is skipped.
					jobPath = extras.getString("job");
					jobName = extras.getString("name");
					eraseName = extras.getString("erasename");
					initDefinitions();
					jobList = new String[1];
					jobList[0] = jobPath;
					foundCount = 0;
					scanApk(jobPath);
					// The hash check runs only when no signature matched during this scan.
					if ((foundCount <= 0) && (jobList[0] != null))
						checkHash(jobList[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}

				deleteDefinitions();

				// The "app OK" notice is posted only when initDefinitions reset the count and no
				// match followed.
				if (detectionCount > 0) {
				} else {
					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					Notification notification = new Notification(R.drawable.logo_free3, getString(R.string.titel), System.currentTimeMillis());
					notification.setLatestEventInfo(this, getString(R.string.titel), getString(R.string.app) + " " + jobName + " " + getString(R.string.okmeld), null);
					notification.defaults = Notification.DEFAULT_SOUND;
					nm.notify(9, notification);
				}
			} else if (!realtimeOn && !showIcon) {
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    	Notification notification = new Notification(R.drawable.logo_free6, getString(R.string.titel), System.currentTimeMillis());
				PendingIntent nIntent = PendingIntent.getActivity(this, 0, new Intent(this, SettingsActivity.class), 0);		    
		    	notification.setLatestEventInfo(this, getString(R.string.titel), getString(R.string.noRealNote), nIntent);
		    	notification.defaults = Notification.DEFAULT_SOUND;
		    	nm.notify(9, notification);

			}
			deleteDefinitions();
			// Each request is one-shot: the definitions are removed and the service stops itself.
			stopService(intent);
		}
		catch(Exception e) {
			e.printStackTrace();
			deleteDefinitions();
			stopService(intent);
		}
	}

}
