/*
 * Builds a record from one '#'-separated text frame: the constructor sets defaults, then parses
 * only for record types 1, 2 and 3, filling the public fields in a fixed positional order. A parse
 * failure marks the record not valid instead of throwing. copyList makes a new list holding the
 * same record objects.
 */
package com.mx.aldador.utils;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class EconomicRecord
{
    public String note = "";
    public int statusCode = 0;
    public int stage = 0;
    public long unitNumber = 0L;
    public long distanceMeters = 0L;
    public long etaMinutes = 0L;
    public LatLng position;
    public int bearing;
    public int speed;
    public int heading;
    public String routeCode;
    public int typeCode;
    public int subType;
    public int sequence;
    public String label;
    public boolean valid;
    public String dateTime;
    public int ticketCount;
    public int fareCode;
    public int occupancy;


    /**
     * Any other recordType leaves every field at its default and valid stays true, so valid alone
     * does not show that parsing happened.
     */
    public EconomicRecord(String record, int recordType){
        position = null;
        bearing = 0;
        routeCode = "R?";
        typeCode = 0;
        subType = 0;
        sequence = 0;
        label = "";
        valid = true;
        if( (recordType == 1 || recordType == 2 || recordType == 3) )
            parseRecord(record);
    }

    private void parseRecord(String msg){
        String[] strs;
        try {
            // The -1 limit keeps trailing empty fields, so an empty last field still counts. The
            // frame needs at least 24 fields; fewer makes an index lookup fail into the catch, and
            // extra fields are ignored.
            strs = msg.split("#", -1);
            int pth = 0;  // puntero para extraer la informacion del frame
            unitNumber = Long.parseLong(strs[pth++]);
            distanceMeters = Long.parseLong(strs[pth++]);
            etaMinutes = Long.parseLong(strs[pth++]);
            // Both raw values are divided by 100000 and the longitude is negated, e.g. "1934500"
            // and "9912345" give 19.345 and -99.12345.
            position = new LatLng(Double.parseDouble(strs[pth++]) / 100000, Double.parseDouble(strs[pth++]) / -100000);
            bearing = Integer.parseInt(strs[pth++]);
            speed = Integer.parseInt(strs[pth++]);
            heading = Integer.parseInt(strs[pth++]);
            int bType = Integer.parseInt(strs[pth++]);
            // The high nibble of the low byte goes to typeCode and the low nibble to subType, e.g.
            // 53 (0x35) gives 3 and 5; bits above the low byte are dropped.
            typeCode = (bType & 0xF0) >> 4;
            subType = (bType & 0x00F);
            sequence = Integer.parseInt(strs[pth++]);
            Integer.parseInt(strs[pth++]); // campo validado pero no usado
            label = strs[pth++]; // obtenemos label

            short monthnum = Short.parseShort(strs[pth++]);
            short daynum = Short.parseShort(strs[pth++]);
            short yearnum = Short.parseShort(strs[pth++]);
            short hournum = Short.parseShort(strs[pth++]);
            short minnum = Short.parseShort(strs[pth++]);
            short secnum = Short.parseShort(strs[pth++]);
            // Each part is zero-padded to at least two digits, e.g. 5 becomes "05".
            dateTime = String.format("%02d/%02d/%02d %02d:%02d:%02d", monthnum, daynum, yearnum, hournum, minnum, secnum);
            ticketCount = Integer.parseInt(strs[pth++]);
            occupancy = Integer.parseInt(strs[pth++]);
            fareCode = Integer.parseInt(strs[pth++]);
            note = strs[pth++]; //Estado
            statusCode = Integer.parseInt(strs[pth++]); //Identificador de estado
            stage = Integer.parseInt(strs[pth++]); //Etapa

        }
        catch (Exception e){
            // On any parse error, fields parsed before it keep their values, the rest keep
            // defaults, and the record is marked not valid.
            valid = false;
            Log.e("InfoEconomico", "sa");
        }


    }

    public static ArrayList<EconomicRecord> copyList(ArrayList<EconomicRecord> original) {
        ArrayList<EconomicRecord> copy = new ArrayList<>();
        // Adds the same object references, so changing a record through either list shows in both;
        // a null original throws.
        for (EconomicRecord item : original) {
            copy.add(item);
        }
        return copy;
    }

}
