/*
 * Lets Room store a list of AvailableDenominationItem in one TEXT column by converting it to and
 * from a Gson JSON string. The two methods are inverses for non-null values.
 */
package com.belsavio.app.data.db;

import androidx.room.TypeConverter;

import com.belsavio.app.data.model.catlist.AvailableDenominationItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DataConverter  {

    @TypeConverter

    public String fromDenominationList(ArrayList<AvailableDenominationItem> denominations) {
         // A null list maps to a null column value instead of the JSON text "null".
         if (denominations == null) {
             return (null);
         }   Gson gson = new Gson();
         Type type = new TypeToken<ArrayList<AvailableDenominationItem>>() {}.getType();
         return gson.toJson(denominations, type);
     }

     @TypeConverter

     public ArrayList<AvailableDenominationItem> toDenominationList(String json) {
         // A null column reads back as a null list, so an absent value survives a round trip.
         if (json == null) {
             return (null);
         }  Gson gson = new Gson();
         Type type = new TypeToken<List<AvailableDenominationItem>>() {}.getType();
         return gson.fromJson(json, type);
     }
 }
