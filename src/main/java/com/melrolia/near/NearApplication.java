/*
 * Holds app-wide state for the sensor app: the latest readings, the SQLite helper, and per-sensor
 * lists of chart data. The DB methods write or trim readings in NearInfoTable. getData turns the
 * rows of mcursor into one value per hour for each sensor type, filling hours without readings
 * with zero. SaveDBData writes the same rows to a text file. mcursor is assigned elsewhere and
 * must be open before getData or SaveDBData is called, with columns in the order type, data, time.
 */
package com.melrolia.near;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;

import com.melrolia.near.database.DatabaseHelper;
import com.melrolia.socialnetwork.SocialNetworkManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NearApplication extends Application {
    /**
     * Set in the constructor, so getInstance returns the running application once the system has
     * created it, and null before that.
     */
    private static NearApplication Application_instance;

    public SocialNetworkManager mSocialNetworkManager;

    /**
     * Zero means no chart data has been built yet; getData treats zero as "build now".
     */
    public long lastSyncTime;

    public static NearApplication getInstance() {
        return Application_instance;
    }
    public NearApplication() {
        Application_instance = this;
    }
    public double later = 0;
    public String lastmac = null;
    public int currentapiVersion = Build.VERSION.SDK_INT;
    public String VERSION_CODE;
    public String batt_lv = "100%";
    public int int_batt_lv = 100;
    public String hardware_ver = null;
    public String lasttime;
    public int pm25 = 20;
    public int uv = 1;
    public int baro = 1000;
    public int hum = 50;
    public int temp = 20;
    public int pm25_lv = 1;
    public int uv_lv = 1;
    public int hum_lv = 3;
    public boolean hasBTLinkBackground;
    public DatabaseHelper mDH = null;
    public Cursor mcursor;
    public int tempfloat = 0;
    /**
     * Each data list has a matching date list, and entries at the same index belong together, for
     * example PM25data.get(i) was read at PM25date.get(i).
     */
    public ArrayList<Integer> PM25data = new ArrayList<Integer>();
    public ArrayList<String> PM25date = new ArrayList<String>();
    public ArrayList<Integer> HUMdata = new ArrayList<Integer>();
    public ArrayList<String> HUMdate = new ArrayList<String>();
    public ArrayList<Integer> TEMPdata = new ArrayList<Integer>();
    public ArrayList<String> TEMPdate = new ArrayList<String>();
    public ArrayList<Integer> UVdata = new ArrayList<Integer>();
    public ArrayList<String> UVdate = new ArrayList<String>();
    public ArrayList<Integer> BAROdata = new ArrayList<Integer>();
    public ArrayList<String> BAROdate = new ArrayList<String>();
    /**
     * Set by getData: true when the chart lists were rebuilt on the last call, false when the
     * 10-minute limit skipped the rebuild.
     */
    public boolean NewHome = true;

    @Override
    public void onCreate() {
        super.onCreate();

        lasttime = getResources().getString(
                R.string.no_pair_device_hit);

        openDB();

    }

    public void openDB() {
        if (mDH == null) {
            mDH = new DatabaseHelper(this);
        }
    }

    public void closeDB() {
        if (mDH != null) {
            mDH.close();
        }
    }

    /**
     * Stores one reading as TYPE, DATA and TIME, then notifies the content URI so that observers
     * of it can reload.
     */
    public void DBadd(int type, int data, long systemtime) {
        SQLiteDatabase db = mDH.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("TYPE", type);
        values.put("DATA", data);
        values.put("TIME", systemtime);

        db.insert("NearInfoTable", null, values);
        getContentResolver().notifyChange(Uri.parse("content://com.melrolia.near/resources"), null);
    }

    public void DBdel(long systemtime) {
        SQLiteDatabase db = mDH.getWritableDatabase();
        // delete all records up to the given time
        db.delete("NearInfoTable", "TIME<=" + systemtime, null);
    }

    public void getData() {
        Log.e("GetData", "Get Data Start");

        if (lastSyncTime != 0) {

            // Limits rebuilds to one every 10 minutes (600000 ms). For example, a call 5 minutes
            // after the last rebuild only sets NewHome to false and leaves the lists unchanged.
            if (lastSyncTime+ (10 * 60 * 1000) > System.currentTimeMillis()) {
                NewHome = false;
            } else {
                NewHome = true;
                lastSyncTime = System.currentTimeMillis();
            }
        } else {
            NewHome = true;
            lastSyncTime = System.currentTimeMillis();

        }
        if (NewHome) {
            Log.e("GetData", "Need to set new data");
            long oneHour = 60*60* 1000;
            // Before the first row, so the loop below reads every row, the first included.
            mcursor.moveToPosition(-1);
            // Time of the last reading saved for each type, indexed by the type number 0 to 5;
            // zero means none has been saved for that type yet.
            long[] NowDate = { 0, 0, 0, 0 ,0 ,0};
            PM25data.clear();
            PM25date.clear();
            HUMdata.clear();
            HUMdate.clear();
            TEMPdata.clear();
            TEMPdate.clear();
            UVdata.clear();
            UVdate.clear();
            BAROdata.clear();
            BAROdate.clear();

            while (mcursor.moveToNext()) {
                Log.e("GetData", "Getting Data");
                int type = mcursor.getInt(0);
                int data = mcursor.getInt(1);
                long time = mcursor.getLong(2);
                Timestamp timestamp = new Timestamp(time);

                DateFormat NowdateFormat = new SimpleDateFormat("HH");

                Timestamp Nowtimestamp = new Timestamp(NowDate[type]);
                String NowHOURText = NowdateFormat.format(Nowtimestamp);
                String timeHOURText = NowdateFormat.format(timestamp);

                // The first row of a type is always saved, labelled with its hour such as "13:00".
                if (NowDate[type] == 0) {
                    NowDate[type] = time;
                    DateFormat dateFormat = new SimpleDateFormat("HH");
                    String HOURText = dateFormat.format(timestamp);
                    // A later row counts only if it is newer than the last saved row of its type
                    // and either falls in another hour or is at least one hour later. Rows inside
                    // the same hour are skipped, so each hour keeps its first reading.
                    savedata(type, data, HOURText + ":00");
                } else if (time > NowDate[type]
                        && (Integer.parseInt(timeHOURText) != Integer
                                .parseInt(NowHOURText) || time - NowDate[type] >= oneHour)) {
                    
                    long temptime = NowDate[type];
                    Timestamp Nowtimestamp1 = new Timestamp(temptime + (oneHour));
                    NowHOURText = NowdateFormat.format(Nowtimestamp1);

                    // fill the skipped hours with zero values
                    while (Integer.parseInt(timeHOURText) != Integer
                            .parseInt(NowHOURText)
                            && Integer.parseInt(timeHOURText) > Integer
                                    .parseInt(NowHOURText)) {
                        Timestamp Nulltimestamp = new Timestamp(
                                temptime + (oneHour));
                        DateFormat Timedf = new SimpleDateFormat("HH");
                        String TempHOURText = Timedf.format(Nulltimestamp);
                        savedata(type, 0, TempHOURText + ":00");
                        temptime = temptime + (oneHour);
                        Timestamp Nowtimestamp2 = new Timestamp(
                                temptime + (oneHour));
                        NowHOURText = NowdateFormat.format(Nowtimestamp2);

                    }
                    NowDate[type] = time;

                    DateFormat dateFormat = new SimpleDateFormat("HH");
                    String HOURText = dateFormat.format(timestamp);
                    savedata(type, data, HOURText + ":00");

                }

            }

            for (int i = 0; i < PM25data.size(); i++) {
                Log.e("GetData", PM25data.get(i) + " at " + PM25date.get(i));
            }
        }

    }

    /**
     * Adds one value to the lists for its type: 1 temperature, 2 pressure, 3 UV, 4 PM2.5, 5
     * humidity. Type 0 and unknown types are dropped.
     */
    private void savedata(int type, int data, String time) {
        switch (type) {
        case 1:
            TEMPdata.add(data);
            TEMPdate.add(time);
            break;
        case 2:
            BAROdata.add(data);
            BAROdate.add(time);
            break;
        case 3:
            UVdata.add(data);
            UVdate.add(time);
            break;
        case 4:

            // PM2.5 values are clamped to 0..100, so 150 is stored as 100 and -5 as 0.
            if (data > 100) {
                data = 100;
            } else if (data < 0) {
                data = 0;
            }

            PM25data.add(data);
            PM25date.add(time);

            break;
        case 5:
            HUMdata.add(data);
            HUMdate.add(time);
            break;

        default:
            break;
        }
    }

    public void vibrate() {
        Vibrator myVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (myVibrator.hasVibrator()) {
         
            // wait 100ms, vibrate 100ms, no repeat
            myVibrator.vibrate(new long[] { 100, 100 },
                    -1);
        }

    }
    public FileWriter fw = null;
    public BufferedWriter bw = null;
    
    /**
     * Writes every cursor row as a text line into an "airPro" folder on external storage. Each
     * export opens a new writer, on a file name that carries the current milliseconds.
     */
    public void SaveDBData(){
    	DateFormat NowdateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		// Rewinds the shared cursor, which getData may have left at its end.
		mcursor.moveToPosition(-1);
    	File file = new File(Environment.getExternalStorageDirectory(),"airPro");
    	if(!file.exists())
    	{
    		file.mkdir();
    	}else{
    		// File.delete removes only an empty directory, so a folder that still holds earlier
    		// exports stays in place and the mkdir after it just returns false.
    		file.delete();
    		file.mkdir();
    	}
    	try {
    			// The folder path is rebuilt from its parent and name; the millisecond suffix
    			// gives each export its own file.
    			fw = new FileWriter(file.getParent()+ "/"+file.getName()+"/INN_Record"+System.currentTimeMillis()+".txt",false);

    			bw = new BufferedWriter(fw);

    	} catch (IOException e1) {
    		e1.printStackTrace();
    		// If the file cannot be opened, nothing is written and the cursor stays at its start.
    		return;
    	}
    	while (mcursor.moveToNext()) {

			int type = mcursor.getInt(0);
			int data = mcursor.getInt(1);
			long time = mcursor.getLong(2);
			Timestamp Savetimestamp = new Timestamp(time);
			String SavetimeText = NowdateFormat.format(Savetimestamp);
			String TypeText = getType(type);
			saveSystem(SavetimeText,TypeText, data,bw);
    	}
    	try {
			bw.flush();
			bw.close();
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    private String getType(int type){
    	// Types without a name in the switch below are written as "unKnow".
    	String Text = "unKnow";
    	switch(type){
    	case 0:
    		Text = "Battery";
    		break;
    	case 1:
    		Text = "Temperature";
    		break;
    	case 2:
    		Text = "Pressure";
    		break;
    	case 3:
    		Text = "UV";
    		break;
    	case 4:
    		Text = "PM2.5";
    		break;
    	case 5:
    		Text = "Wet";
    		break;
    	default: break;
    	}
    	return Text;
    }
    
    /**
     * Writes one line made of "time= " and the date, then the type name and value, such as "
     * PM2.5: 42". On a write error the trace is printed and the export goes on with the next row.
     */
    public void saveSystem(String date,String type,int data,BufferedWriter bw){
    	try{
    		bw.append( "time= "+date);
    		bw.append(" "+type+": "+data);
    		bw.newLine();
    		
    	}catch(IOException e){
    		e.printStackTrace();
    	}
    }
}
