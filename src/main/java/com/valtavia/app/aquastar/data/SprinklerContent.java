package com.valtavia.app.aquastar.data;

import android.util.Log;

import com.valtavia.app.aquastar.R;
import com.valtavia.app.aquastar.data.ValveContent.ValveItem;
import com.valtavia.app.aquastar.utils.ByteUtils;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.DateUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class SprinklerContent {
    private static final String TAG = SprinklerContent.class.getSimpleName();

    /**
     * Builds a header line followed by one extra line per unit of position. For example, position
     * 2 gives the header plus two detail lines, and 0 or a negative value gives only the header.
     */
    private static String makeDetails(int position) {
        StringBuilder builder = new StringBuilder();
        builder.append("Details about Item: ").append(position);
        for (int i = 0; i < position; i++) {
            builder.append("\nMore details information here.");
        }
        return builder.toString();
    }

    /**
     * Mutable state for one device. The public fields are read and written directly by other code,
     * alongside the accessors below.
     */
    public static class Sprinkler {
        public String name = "";

        public int bleSignal;

        public List<ValveItem> valves = new ArrayList<>();
        public String macAddress;
        public int btLife;

        public byte[] s1;
        /**
         * Defaults to "0000", which isLock treats as the beacon value that never locks. setPw only
         * replaces it with 4-character strings.
         */
        private String pw="0000";
        private byte[] fw;
        private byte[] manufacture;
        private byte[] model;
        private byte[] hw;
        private String pic;
        public byte[] bleName;
        private byte[] blePw;
        private byte[] updateTime;
        public byte[] onOff;
        private byte[] manual;
        public byte[] rainySetting;
        public byte[] energy;
        public byte[] humidity;

        private byte[] gwA;
        private byte[] gwB;
        private byte[] gwC;
        private byte[] gwD;

        private byte[] sMEC06;
        private byte[] sREC07;
        /**
         * These three arrays always hold four entries each. They stay zero until setSensor fills
         * them.
         */
        private int[] sBatt = new int[4];
        private int[] sHumidity = new int[4];
        private int[] sRssi = new int[4];

        /**
         * Stays null for devices built by the first constructor until setScanResult is called.
         * Many accessors below fall back to fixed resources or defaults while it is null.
         */
        private MyScanResult scanResult;

        /**
         * Restores a saved device. The valves list reference is stored as given, so the caller and
         * this object share the same list. parseJson must run after valves is assigned, because it
         * clears and refills the cycles of those valve items. bleSignal starts at -100, which
         * getBleRssiPic reads as "no own reading yet".
         */
        public Sprinkler(String name, String pic, String macAddr,  String gattJsonString,  String devicePw,List<ValveItem> valves){
            this.name = name;
            this.pw =devicePw;
            this.pic = pic;
            bleSignal = -100;
            btLife = 0;
            this.macAddress = macAddr;
            this.valves = valves;
            parseJson(gattJsonString);
        }

        /**
         * Builds a device from a scan with one ValveItem per valve reported by the scan. Names use
         * a 1-based suffix: with prefix "Valve " and two valves you get "Valve 1" and "Valve 2",
         * at indexes 0 and 1. All setting byte arrays stay null until the BLE setters or parseJson
         * fill them.
         */
        public Sprinkler(String gatewayIdFromName, String valveNamePrefix, MyScanResult myScanResult) {
            scanResult = myScanResult;
            name =gatewayIdFromName;
            pic = "";
            bleSignal = scanResult.getScanResult().getRssi();
            btLife = DataUtils.getScanBattValue(scanResult.getScanResult().getScanRecord().getBytes());
            this.macAddress =scanResult.getBleDevice().getMacAddress();

            for(int i =0;i<scanResult.getValvesCounts();i++)
            {
                ValveItem item = new ValveItem(i,valveNamePrefix+(i+1),"",this.macAddress);
                valves.add(item);
            }
        }

        public MyScanResult getScanResult() {
            return scanResult;
        }

        /**
         * Battery is refreshed only when the whole chain down to the scan record is non-null.
         * Passing null clears scanResult but keeps the previous btLife.
         */
        public void setScanResult(MyScanResult scanResult) {
            this.scanResult = scanResult;
            if(scanResult!=null && scanResult.getScanResult()!=null && scanResult.getScanResult().getScanRecord()!=null) {
                this.btLife = DataUtils.getScanBattValue(scanResult.getScanResult().getScanRecord().getBytes());
            }
        }

        /**
         * Writes every setting as a hex string under fixed keys, with updateTime falling back to
         * "00000000" when unset. Any exception is caught and printed, and the JSON built so far is
         * still returned. parseJson expects these same keys.
         */
        public String toJson(){
            JSONObject json = new JSONObject();
            try{
                if(updateTime!=null) {
                    Log.d("lai_test", "toJson: update time="+ DataUtils.bytesToHex(updateTime));
                    json.put("updateTime", DataUtils.bytesToHex(updateTime));
                }
                else {
                    json.put("updateTime", "00000000");
                }
                json.put("onOff", DataUtils.bytesToHex(onOff));
                json.put("manual", DataUtils.bytesToHex(manual));
                json.put("rainySetting", DataUtils.bytesToHex(rainySetting));
                json.put("energy", DataUtils.bytesToHex(energy));
                json.put("humidity", DataUtils.bytesToHex(humidity));
                json.put(Constants.BleUUID.Property.GW_A_MODE.toString(), DataUtils.bytesToHex(gwA));
                json.put(Constants.BleUUID.Property.GW_B_MODE.toString(), DataUtils.bytesToHex(gwB));
                json.put(Constants.BleUUID.Property.GW_C_MODE.toString(), DataUtils.bytesToHex(gwC));
                json.put(Constants.BleUUID.Property.GW_D_MODE.toString(), DataUtils.bytesToHex(gwD));

                // A cycles array is written only for a valve index that exists. With two valves,
                // the C and D cycle keys are left out of the JSON entirely.
                JSONArray aA = new JSONArray();
                if(valves.size()>=1) {
                    for (MyCycle item : valves.get(0).myCycles) {
                        aA.put(DataUtils.bytesToHex(item.getByte()));
                    }
                    json.put(Constants.BleUUID.Property.GW_A_CYCLES.toString(), aA);
                }

                JSONArray aB = new JSONArray();
                if(valves.size()>=2) {
                    for (MyCycle item : valves.get(1).myCycles) {
                        aB.put(DataUtils.bytesToHex(item.getByte()));
                    }
                    json.put(Constants.BleUUID.Property.GW_B_CYCLES.toString(), aB);
                }

                JSONArray aC = new JSONArray();
                if(valves.size()>=3) {
                    for (MyCycle item : valves.get(2).myCycles) {
                        aC.put(DataUtils.bytesToHex(item.getByte()));
                    }
                    json.put(Constants.BleUUID.Property.GW_C_CYCLES.toString(), aC);
                }

                JSONArray aD = new JSONArray();
                if(valves.size()>=4) {
                    for (MyCycle item : valves.get(3).myCycles) {
                        aD.put(DataUtils.bytesToHex(item.getByte()));
                    }
                    json.put(Constants.BleUUID.Property.GW_D_CYCLES.toString(), aD);
                }
                Log.d(TAG,"toJson:"+json.toString());
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return json.toString();
        }

        /**
         * These key strings must stay equal to the literals used in toJson, or saved data would no
         * longer parse back.
         */
        private static final String UPDATETIME ="updateTime";
        private static final String ONOFF ="onOff";
        private static final String MANUAL ="manual";
        private static final String RAINYSETTING ="rainySetting";
        private static final String ENERGY ="energy";
        private static final String HUMIDITY ="humidity";

        /**
         * Fills each field from its hex key in order. A missing key or wrong type throws, and the
         * catch swallows it. Fields assigned before the failure keep their new values, and the
         * later ones keep their old values.
         */
        public void parseJson(String jString){
            Log.d(TAG,"parseJson from:"+jString);
            try {
                JSONObject json = new JSONObject(jString);
                this.updateTime = DataUtils.hexStringToByteArray(json.getString(UPDATETIME));
                this.onOff = DataUtils.hexStringToByteArray(json.getString(ONOFF));
                this.manual = DataUtils.hexStringToByteArray(json.getString(MANUAL));
                this.rainySetting = DataUtils.hexStringToByteArray(json.getString(RAINYSETTING));
                this.energy = DataUtils.hexStringToByteArray(json.getString(ENERGY));
                this.humidity = DataUtils.hexStringToByteArray(json.getString(HUMIDITY));

                this.gwA = DataUtils.hexStringToByteArray(json.getString(Constants.BleUUID.Property.GW_A_MODE.toString()));
                this.gwB = DataUtils.hexStringToByteArray(json.getString(Constants.BleUUID.Property.GW_B_MODE.toString()));
                this.gwC = DataUtils.hexStringToByteArray(json.getString(Constants.BleUUID.Property.GW_C_MODE.toString()));
                this.gwD = DataUtils.hexStringToByteArray(json.getString(Constants.BleUUID.Property.GW_D_MODE.toString()));

                // Clears the cycles of every valve first, so parsing twice does not duplicate
                // entries. Only the first four valves are refilled below; any valve beyond the
                // fourth ends up with no cycles.
                for (int i = 0; i <valves.size(); i++) {
                    valves.get(i).myCycles.clear();
                }
                Log.d(TAG,"valves.size():"+valves.size());
                // Cycles for valve index i come from the matching slot key. That key must be
                // present whenever that valve exists, or getJSONArray throws and the remaining
                // slots are not filled.
                if(valves.size()>0){
                    JSONArray aA = json.getJSONArray(Constants.BleUUID.Property.GW_A_CYCLES.toString());
                    for(int i=0;i<aA.length();i++){
                        valves.get(0).myCycles.add(new MyCycle(DataUtils.hexStringToByteArray((String) aA.get(i))));
                    }
                }

                if(valves.size()>1){
                    JSONArray aB = json.getJSONArray(Constants.BleUUID.Property.GW_B_CYCLES.toString());
                    for(int i=0;i<aB.length();i++){
                        valves.get(1).myCycles.add(new MyCycle(DataUtils.hexStringToByteArray((String) aB.get(i))));
                    }
                }

                if(valves.size()>2){
                    JSONArray aC = json.getJSONArray(Constants.BleUUID.Property.GW_C_CYCLES.toString());
                    for(int i=0;i<aC.length();i++){
                        valves.get(2).myCycles.add(new MyCycle(DataUtils.hexStringToByteArray((String) aC.get(i))));
                    }
                }

                if(valves.size()>3){
                    JSONArray aD = json.getJSONArray(Constants.BleUUID.Property.GW_D_CYCLES.toString());
                    for(int i=0;i<aD.length();i++){
                        valves.get(3).myCycles.add(new MyCycle(DataUtils.hexStringToByteArray((String) aD.get(i))));
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Without a scan result, shows the empty battery icon instead of asking the scan.
         */
        public int getBleScanBattResId(){
            if(scanResult == null){
                return R.drawable.bt_0;
            }
            else{
                return scanResult.getBleBattResId();
            }
        }

        public String getBleScanBattValue(){
            // "--%" stands in for the value until a scan result exists.
            if(scanResult == null) return "--%";
            return scanResult.getBleBattValue();
        }

        public boolean isScanResultVaild(){
            if(scanResult==null) return false;
            else return scanResult.isVaild();
        }

        public int getBleScanRssiResId(){
            if(scanResult == null){
                return R.drawable.ble_signal_0;
            }
            else{
                return scanResult.getBleSignalResId();
            }
        }

        /**
         * Locked only when a scan exists, its beacon password is not "0000", and it differs from
         * the stored pw. For example, beacon "1234" with stored "0000" gives true, beacon "1234"
         * with stored "1234" gives false, and beacon "0000" always gives false.
         */
        public boolean isLock(){
            if (scanResult != null) {
                String pw = scanResult.getPw();
                if (!pw.equals("0000")) {
                    if (!pw.equals(this.pw)) {
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
            else{
                return false;
            }
        }

        public String getPasswordFromBeacon(){
            // Requires a scan result, since the reference is used without a null check.
            return scanResult.getPw();
        }

        public void setPw(String pw) {
            // Values of any length other than four are ignored, though they are still logged.
            if(pw.length() == 4) {
                this.pw = pw;
            }
            Log.d(TAG,"setPw:"+pw);
        }

        public String getPwInString(){
            return this.pw;
        }

         public byte[] getPwInByte(){
            // Casts each of the four characters to a byte, keeping its low 8 bits. For example,
            // "1234" becomes 0x31 0x32 0x33 0x34. pw needs at least four characters or charAt
            // throws.
            byte[] tmp = new byte[4];
            tmp[0] = (byte) pw.charAt(0);
            tmp[1] = (byte) pw.charAt(1);
            tmp[2] = (byte) pw.charAt(2);
            tmp[3] = (byte) pw.charAt(3);
            return tmp;
        }

        public int getBleRssiPic(){
            // -100 is the value set by the first constructor. In that case the scan's icon is
            // preferred when a scan exists; otherwise the stored RSSI is mapped through rssi2pic.
            if(bleSignal == -100){
                if(this.scanResult!=null) {
                    return scanResult.getBleSignalResId();
                }
            }
            return DataUtils.rssi2pic(bleSignal);
        }

        public String getPic(){
            return pic;
        }
        public void setPic(String icon){
            pic = icon;

        }

        @Override
        public String toString() {
            return "mac: "+macAddress+", name:"+name +", valves count:"+valves.size()+", pic:"+pic;
        }

        public byte[] getUpdateTimeInByte(){
            return this.updateTime;
        }
        public long getUpdateTimeInSec(){
            // Returns -1 as the "no time known" value when updateTime was never set or parsed.
            if(this.updateTime!=null) {
                return DateUtils.convertSeconds(this.updateTime);
            }
            else{
                return -1;
            }
        }

        public String getUpdateTime(){
            if(updateTime!=null){
                return DateUtils.getTime(updateTime);
            }
            return "";
        }

        public void setFw(byte[] fw) {
            this.fw = fw;
        }
        public String getFw(){
            if(fw!=null) {
                // Decodes the stored bytes with the platform default charset; getHw and getModel
                // below do the same.
                return new String(fw);
            }
            else{
                return "";
            }
        }

        public void setHw(byte[] hw) {
            this.hw = hw;
        }
        public String getHw(){
            if(hw!=null) {
                return new String(hw);
            }
            else{
                return "";
            }
        }

        public void setModel(byte[] model) {
            this.model = model;
        }
        public String getModel(){

            if(model!=null) {
                return new String(model);
            }
            else{
                return "";
            }
        }

        public void setManufacture(byte[] manufacture) {
            this.manufacture = manufacture;
        }
        public String getManufacture(){
            if(manufacture!=null) {
                // Keeps only the first five characters, so the stored value must decode to at
                // least five characters or substring throws.
                return new String(manufacture).substring(0,5);
            }
            else{
                return "";
            }
        }

        public void setBleName(byte[] bn) {
            this.bleName = bn;
        }

        public String getBleName(){
            return DataUtils.getName(this.bleName);
        }

        public void setBlePw(byte[] bp) {
            this.blePw =bp;
        }

        public String getBlePw(){
            // Requires setBlePw to have been called, because blePw starts as null.
            return new String(blePw);
        }

        public int getBleBattResId()
        {
            int resId=R.drawable.bt_0;
            // A zero btLife combined with a valid scan defers to the scan's icon. Any other btLife
            // is mapped directly, so a nonzero btLife wins even when a scan exists.
            if (btLife == 0 && scanResult!=null && scanResult.isVaild()) {
                resId = scanResult.getBleBattResId();
            }
            else{
                resId = DataUtils.battery2pic(btLife);
            }
            return resId;
        }

        public String getBleBattValue(){
            if(btLife == 0 && scanResult!=null&& scanResult.isVaild())
            {
                return scanResult.getBleBattValue();
            }
            else{
                // -1111 is rewritten to 0 in the field itself before formatting, so later calls
                // also see 0. Any other value is shown as-is, for example 85 becomes "85%".
                if(btLife==-1111)
                {
                    btLife=0;
                }
                return String.valueOf((btLife))+"%";
            }
        }

        public void setBleUpdateTime(byte[] ud) {
            this.updateTime = ud;
        }

        public void syncScannedUpdateTime(){
            // Requires a non-null scanResult. The scan's seconds are narrowed to int before being
            // converted back to bytes for updateTime.
            Log.d("lai_test","syncScannedUpdateTime:"+scanResult.getUpdateTimeInSec());
            Log.d("lai_test","syncScannedUpdateTime(hex):"+DataUtils.bytesToHex(DateUtils.getTimeInBytes((int)scanResult.getUpdateTimeInSec())));
            this.updateTime = DateUtils.getTimeInBytes((int)scanResult.getUpdateTimeInSec());
        }

        public void setBleGwOnOff(byte[] data) {
            this.onOff = data;
        }

        // get gateway X on/off, index is the gateway index starts from 0. ex, first gateway index is 0, second gateway index is 1
        // GW_A,GW_B,GW_C,GW_D, => GW_0_ON_OFF, GW_1_ON_OFF,GW_2_ON_OFF, GW_3_ON_OFF
        public int getGwOnOff(int index){return onOff[index] & 0xff;};
        /**
         * Only the low 8 bits are kept, so a value of 257 stores 1. onOff must already be set and
         * long enough for the index.
         */
        public void setGwOnOff(int index,int value){ onOff[index] = (byte)(value & 0xff);}

        // set gateway X manual on/off/duration, X=A,B,C,D
        // totally 20 bytes, 4 gateways, each gateway format: [onOff,duration high byte, duration low byte, duration high byte, duration low byte]
        public void setBleManual(byte[] data) {
            // Works on a copy of data, so the caller's array is never changed. Slot state bytes
            // are at 0, 5, 10 and 15, followed by two 2-byte pairs per slot. When either pair is
            // zero, only the first pair is replaced with 0x0014 (20) and the second pair is kept.
            // For example, slot 0 bytes 01 00 00 00 05 become 01 00 14 00 05. data needs at least
            // 20 bytes.
            Log.d(TAG,"setBleManual 1:"+DataUtils.getHexString(data));
            byte[] tmpManual = new byte[data.length];
            for (int i = 0; i < tmpManual.length; i++) {
                tmpManual[i] = data[i];
            }
            //make sure the duration is never 0
            if((data[1] ==(byte)0x00 && data[2] == (byte)0x00) || (data[3] ==(byte)0x00 && data[4] == (byte)0x00)){
                tmpManual[1] = (byte)0x00;
                tmpManual[2] = (byte)0x14;
            }
            if((data[6] ==(byte)0x00 && data[7] == (byte)0x00) || (data[8] ==(byte)0x00 && data[9] == (byte)0x00)){
                tmpManual[6] = (byte)0x00;
                tmpManual[7] = (byte)0x14;
            }
            if((data[11] ==(byte)0x00 && data[12] == (byte)0x00) || (data[13] ==(byte)0x00 && data[14] == (byte)0x00)){
                tmpManual[11] = (byte)0x00;
                tmpManual[12] = (byte)0x14;
            }
            if((data[16] ==(byte)0x00 && data[17] == (byte)0x00) || (data[18] ==(byte)0x00 && data[19] == (byte)0x00)){
                tmpManual[16] = (byte)0x00;
                tmpManual[17] = (byte)0x14;
            }
            Log.d(TAG,"setBleManual 2:"+DataUtils.getHexString(tmpManual));
            manual = tmpManual;
        }

        public boolean getGatewayManual(int position){
            if(manual !=null) {
                Log.d(TAG,"getGatewayManual, position:"+position+", data:"+DataUtils.bytesToHex(manual));
                // Only a state byte of exactly 1 counts as on here, so a stored 2 reads as off.
                return (manual[position*5] & 0xff)==1;
            }
            else{
                Log.d(TAG,"getGatewayManual, position:"+position+", manual is null");
                return false;
            }
        }

        public void setGatewayManual(int position,  boolean isOn){
            Log.d(TAG,"setGatewayManual, position:"+position+", isOn:"+isOn);
            if(manual !=null) {
                // Writes 1 or 0 into the slot's state byte. The call does nothing but log when
                // manual is still null.
                manual[position * 5] =(byte)((isOn ? 1 : 0) & 0xff);
            }
            else{
                Log.d(TAG,"setGatewayManual, position:"+position+", manual is null");
            }
        }

        public int getGatewayManualDuration(int position){
            // Defaults to 1 when manual is unset. Otherwise it reads a signed big-endian short
            // from the first duration pair, so position 1 with bytes 6 and 7 equal to 00 14 gives
            // 20. Stored values above 32767 come back negative.
            int data = 1;
            if (manual != null) {
                data = ByteBuffer.wrap(manual).getShort(position*5+1);
            }
            return data;
        }

        public void setGatewayManualDuration(int position, int duration){
            // Writes the duration big-endian into the first pair and then copies it into the
            // second pair, so both match. For example, 300 stores 01 2C in both pairs. manual must
            // be non-null.
            manual[position*5+2] = (byte) (duration & 0xff);
            manual[position*5+1] = (byte) ((duration>>8) & 0xff);

            manual[position*5+1+3] = manual[position*5+2];//duration low byte
            manual[position*5+1+2] = manual[position*5+1];//duration high byte
        }

        public byte[] getGatewayManual(){
            return manual;
        }

        public void setBleRainy(byte[] data) {
            Log.d(TAG,"setBleRainy:"+DataUtils.bytesToHex(data));
            // Sums the signed bytes to detect an all-zero block. The defaults are then written
            // into the caller's own array, which is also the array that gets stored.
            int sum =0;
            for(int i = 0;i<data.length;i++){
                sum+=data[i];
            }
            if(sum==0){
                Log.d(TAG,"setBleRainy: use default value");
                // The default for each of the four slots is flag 0 (off) with a delay byte of 0x18
                // (24).
                data[0] = (byte) 0x00;
                data[1] = (byte) 0x18;
                data[2] = (byte) 0x00;
                data[3] = (byte) 0x18;
                data[4] = (byte) 0x00;
                data[5] = (byte) 0x18;
                data[6] = (byte) 0x00;
                data[7] = (byte) 0x18;
            }
            rainySetting = data;
        }

        // 0      1      |   2     3       |   4     5       |   6     7      |
        // rainy delay

        public boolean getRainy(int position){
            Log.d(TAG,"getRainy:"+DataUtils.bytesToHex(rainySetting));
            // Uses two bytes per slot, so position 2 reads its flag from byte 4. Only 0x01 counts
            // as on.
            return  rainySetting[position *2]==(byte)0x01;//ON/OFF
        }

        public void setRainy(int position, boolean isOn){
            rainySetting[position*2] =(byte)((isOn ? 1 : 0));
        }

        public int getRainyDelay(int position){
            Log.d(TAG,"getRainyDelay position:"+position);
            Log.d(TAG,"rainySetting:"+DataUtils.bytesToHex(rainySetting));
            // Masked with 0xff, so the delay reads as 0 to 255 rather than a signed byte.
            return rainySetting[position*2+1] & 0xff; //value
        }

        public void setRainyDelay(int position, int val){
            rainySetting[position*2+1] = (byte) (val & 0xff);
        }

        // 0         1          2       |  3          4        5
        // 6          7         8       |  9          10        11

        // eco on/off
        public boolean getEco(int position){
            // Each slot uses three bytes: flag, eco duration and pause duration. Position 1 uses
            // bytes 3, 4 and 5. Only 0x01 counts as on.
            return energy[position*3]==(byte)0x01;
        }

        public void setEco(int position, boolean isOn){
            energy[position*3] = (byte) ((isOn ? 1 : 0));
        }
        // eco duration
        public int getEcoDuration(int position){
            // Both durations are single unsigned bytes (0 to 255), and the setters keep only the
            // low 8 bits of what they are given.
            return energy[position*3+1] & 0xff;
        }

        public int getPauseDuration(int position){
            return energy[position*3+2] & 0xff;
        }

        public void setEcoDuration(int position, int duration){
            energy[position*3+1] = (byte) (duration & 0xff);
        }

        public void setPauseDuration(int position, int duration){
            energy[position*3+2] = (byte) (duration & 0xff);
        }

        public void setBleEnergy(byte[] data) {
            // An all-zero block is replaced in place with, for each slot, flag 0, eco duration 3
            // and pause duration 1. data must hold at least 12 bytes for that fill.
            int sum =0;
            for(int i = 0;i<data.length;i++){
                sum+=data[i];
            }
            if(sum==0){
                //default data
                data[0] = (byte) 0x00;
                data[1] = (byte) 0x03;
                data[2] = (byte) 0x01;
                data[3] = (byte) 0x00;
                data[4] = (byte) 0x03;
                data[5] = (byte) 0x01;
                data[6] = (byte) 0x00;
                data[7] = (byte) 0x03;
                data[8] = (byte) 0x01;
                data[9] = (byte) 0x00;
                data[10] = (byte) 0x03;
                data[11] = (byte) 0x01;
            }
            Log.d(TAG,DataUtils.bytesToHex(data));
            energy = data;
        }

        // moisture setting, on/off + value

        public void setBleMoisture(byte[] data) {
            // An all-zero block is replaced in place with, for each slot, flag 0 and value 0x3C
            // (60). data must hold at least 8 bytes for that fill.
            int sum =0;
            for(int i = 0;i<data.length;i++){
                sum+=data[i];
            }
            if(sum==0){
                data[0] = (byte) 0x00;
                data[1] = (byte) 0x3C;
                data[2] = (byte) 0x00;
                data[3] = (byte) 0x3C;
                data[4] = (byte) 0x00;
                data[5] = (byte) 0x3C;
                data[6] = (byte) 0x00;
                data[7] = (byte) 0x3C;
            }
            humidity = data;
        }
        //on/off
        public boolean getMoisture(int position){
            // Two bytes per slot: the flag at position*2, where only 0x01 means on, and the
            // unsigned value in the next byte.
            return humidity[position*2]==(byte)0x01;
        }

        public void setMoisture(int position, boolean isOn){
            humidity[position*2] = (byte) (isOn ? 1 : 0);
        }
        //value
        public int getMoistureValue(int position){
            return (humidity[position*2+1] & 0xff);
        }

        public void setMoistureValue(int position, int val){
            humidity[position*2+1] = (byte) (val & 0xff);
        }

        // get gateway X setting, index is the gateway index starts from 0. ex, first gateway index is 0, second gateway index is 1
        // bytes 1-4: start time, bytes 5-6: duration, byte 7: frequency
        public byte[] getGw(int i){
            // Slot 0 returns gwA as stored and can be null. Slots 1 to 3 lazily create an 8-byte
            // default when null: flag 0, the default start time as a 4-byte big-endian int,
            // duration 00 0A (10), and frequency 1. Any other index returns null.
            switch(i){
                case 0:{
                    return gwA;
                }
                case 1:{
                    if(gwB==null){
                        byte[] defaultTime = ByteBuffer.allocate(4).putInt((int)DateUtils.getDefaultIntervalTime()).array();
                        gwB = new byte[]{0,defaultTime[0],defaultTime[1],defaultTime[2],defaultTime[3],0,10,1};
                    }
                    return gwB;
                }
                case 2:{
                    if(gwC==null){
                        byte[] defaultTime = ByteBuffer.allocate(4).putInt((int)DateUtils.getDefaultIntervalTime()).array();
                        gwC = new byte[]{0,defaultTime[0],defaultTime[1],defaultTime[2],defaultTime[3],0,10,1};
                    }
                    return gwC;
                }
                case 3: {
                    if(gwD==null){
                        byte[] defaultTime = ByteBuffer.allocate(4).putInt((int)DateUtils.getDefaultIntervalTime()).array();
                        gwD = new byte[]{0,defaultTime[0],defaultTime[1],defaultTime[2],defaultTime[3],0,10,1};
                    }
                    return gwD;
                }
            }
            return null;
        }
        public void setGw(int i, byte[] data){

            // An all-zero array is filled in place with the same default layout that getGw builds,
            // which requires at least 8 bytes. An index outside 0 to 3 stores nothing. The closing
            // log goes through getGw, which can create a default for slots 1 to 3.
            Log.d(TAG,"setGw "+i+" "+DataUtils.bytesToHex(data));
            int sum =0;
            for(int index = 0;index<data.length;index++){
                sum+=data[index];
            }
            if(sum==0){
                Log.d(TAG, "gw "+i+" is empty, use default");
                byte[] defaultTime = ByteBuffer.allocate(4).putInt((int) DateUtils.getDefaultIntervalTime()).array();
                data[0] = 0;
                data[1] = defaultTime[0];
                data[2] = defaultTime[1];
                data[3] = defaultTime[2];
                data[4] = defaultTime[3];
                data[5] = 0;
                data[6] = 10;
                data[7] = 1;
            }

            switch(i){
                case 0:{
                    gwA = data;
                    break;
                }
                case 1:{
                    gwB = data;
                    break;
                }
                case 2:{
                    gwC = data;
                    break;
                }
                case 3: {
                    gwD = data;
                    break;
                }
           }
           Log.d(TAG,"gw "+i+" : "+DataUtils.bytesToHex(getGw(i)));
        }

        public long getGwStartTime(int i){
            byte[] val = getGw(i);
            // Reads a signed big-endian int from bytes 1 to 4 and subtracts timeShift() from it.
            return ByteBuffer.wrap(val).getInt(1)- DateUtils.timeShift();
        }
        public void setGwStartTime(int i,long val){
            // val is narrowed to its low 32 bits and written big-endian as given, with no shift
            // applied. Each getGw(i) call returns the same stored array for slots 0 to 3, so all
            // four writes land in one array.
            byte[] data = ByteBuffer.allocate(4).putInt((int)val).array();
            Log.d(TAG,"set gw index:"+i+":"+DataUtils.bytesToHex(data));
            getGw(i)[1] = data[0];
            getGw(i)[2] = data[1];
            getGw(i)[3] = data[2];
            getGw(i)[4] = data[3];
        }

        public int getGwDuration(int i){
            int data = 0;
            byte[] val = getGw(i);
            if (val != null) {
                Log.d(TAG, "getGwDuration, i="+i+", gw="+DataUtils.bytesToHex(val));
                // Reads a signed big-endian short from bytes 5 and 6. It returns 0 when the slot
                // array is null, which can only happen for slot 0 or an out-of-range index.
                data = ByteBuffer.wrap(val).getShort(5);
            }
            return data;
        }
        public void setGwDuration(int i,int val){
             // Stores the low 16 bits big-endian. For example, 600 becomes 02 58.
             getGw(i)[6] = (byte) (val & 0xff);
             getGw(i)[5] = (byte) ((val>>8) & 0xff);
        }

        public int getGwFreq(int i){
            Log.d(TAG,"getGwFreq, i="+i+", gw="+DataUtils.bytesToHex(getGw(i)));
            // The frequency is one unsigned byte (0 to 255), and setGwFreq keeps only the low 8
            // bits.
            return getGw(i)[7] & 0xff;
        }
        public void setGwFreq(int i,int val){
            Log.d(TAG,"setGwFreq, i="+i+", freq="+val);
            getGw(i)[7] = (byte) (val & 0xff);
        }

        public void setS1(byte[] data){
            this.s1 = data;
        }
        public void setManualInfo(byte[] data) {
            Log.d(TAG, "setManualInfo:"+DataUtils.bytesToHex(sMEC06));
            // Data is read as 5 bytes per valve, so it must hold 5 × valves.size() bytes. Here a
            // state byte of either 1 or 2 counts as on, which differs from getGatewayManual. The
            // result is copied into manual through setGatewayManual, which has no effect while
            // manual is null.
            sMEC06 = data;

            // manual is on when the state byte is 1 or 2 and the following 4 bytes are not all zero
            for(int i=0;i<valves.size();i++) {
                boolean isOn = (sMEC06[i * 5] & 0xff) == 0x01 || (sMEC06[i * 5] & 0xff) == 0x02;
                if (isOn && DataUtils.bytesToHex(ByteUtils.subbytes(sMEC06, 1 + i * 5, 5 + i * 5)).equals("00000000")) {
                    isOn = false;
                }
                setGatewayManual(i, isOn);
            }
        }

        public byte[] getManualEC06(){
            Log.d(TAG,"getManualEC06:"+DataUtils.bytesToHex(sMEC06));
            return sMEC06;
        }

        public void setRainDelayInfo(byte[] data){
            // Stored raw; nothing here reads or interprets its contents.
            this.sREC07 = data;
        }

        public byte[] getRainDelayInfo(){
            return this.sREC07;
        }

        public void setSensor(byte[] data) {
            // Each of the four sensors uses three bytes, read unsigned: battery, humidity, then
            // RSSI. Sensor 2 reads bytes 6, 7 and 8, so data needs 12 bytes. When
            // Constants.FAKE_DATA is set, data is ignored and each value is random in the range 40
            // to 80 inclusive.
            Log.d(TAG,"setSensor :"+DataUtils.bytesToHex(data));
            for (int i = 0; i < 4; i++) {
                if(Constants.FAKE_DATA){
                    Random rand = new Random();
                    sBatt[i] = rand.nextInt(41)+40;
                    sHumidity[i] = rand.nextInt(41)+40;
                    sRssi[i] = rand.nextInt(41)+40;
                }
                else {
                    sBatt[i] = data[i * 3 + 0] & 0xff;
                    sHumidity[i] = data[i * 3 + 1] & 0xff;
                    sRssi[i] = data[i * 3 + 2] & 0xff;

                    Log.d(TAG, "batt " + i + " : " + getSensorBatt(i));
                    Log.d(TAG, "sHumidity " + i + " : " + getSensorHumidity(i));
                    Log.d(TAG, "getSensorRssi " + i + " : " + getSensorRssi(i));
                }
            }
        }

        public int getSensorBatt(int i) {
            // Indexes 4 and above return 0; a negative index still throws. The humidity and RSSI
            // getters follow the same rule.
            if(i< sBatt.length) {
                return sBatt[i];
            }
            return 0;
        }
        public int getSensorHumidity(int i) {
            if(i<sHumidity.length) {
                return sHumidity[i];
            }
            return 0;
        }
        public int getSensorRssi(int i) {
            if(i<sRssi.length) {
                return sRssi[i];
            }
            return 0;
        }
    }
}
