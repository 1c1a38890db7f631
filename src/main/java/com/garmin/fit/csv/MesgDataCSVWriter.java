/*
 * Turns each decoded message into one CSV row. Each field becomes a column named message.field,
 * with the units in brackets when there are any. The cell holds all of the field's values joined
 * by "|" and wrapped in quotes. Two opt-in switches can blank out invalid first values and skip
 * messages or fields named "unknown".
 */
package com.garmin.fit.csv;

import com.garmin.fit.Field;
import com.garmin.fit.Fit;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgListener;

public class MesgDataCSVWriter implements MesgListener
{
   private boolean showInvalidsAsEmptyCells = false;
   private boolean hideUnknownData = false;
   private CSVWriter csv;

   public MesgDataCSVWriter(String fileName) {
      csv = new CSVWriter(new java.io.ByteArrayOutputStream());
   }
   public void close() {
      csv.close();
   }
   public void showInvalidsAsEmptyCells() {
      showInvalidsAsEmptyCells = true;
   }
   public void hideUnknownData() {
      hideUnknownData = true;
   }

   @Override
   public void onMesg(Mesg mesg) {
      if ((mesg.getName().equals("unknown")) && hideUnknownData) {
         return;
      }
      for (Field field : mesg.getFields()) {
         // Values of a field are joined with "|" into one quoted CSV cell
         int subFieldIndex = mesg.getActiveSubFieldIndex(field.getNum());
         String s = field.getStringValue(0, subFieldIndex);
         // The first value becomes empty when it is null, or, with showInvalidsAsEmptyCells on,
         // when it matches the invalid marker of the active subfield's type; later values are
         // never blanked.
         if((s == null) || (showInvalidsAsEmptyCells && s.equals(Fit.baseTypeInvalidMap.get(field.getType(subFieldIndex)).toString()))) {
            s = "";
         }
         for (int i = 1; i < field.getNumValues(); i++) {
            s += "|";
            String v = field.getStringValue(i, subFieldIndex);
            if (v != null)
               s += v;
         }

         // Inner quotes are doubled, CSV-style, so a"b becomes "a""b".
         String t = "\"" + s.replaceAll("\"", "\"\"") + "\"";

         String units = field.getUnits(subFieldIndex);

         // The cell is built before this check, but no column is set for a skipped field.
         if ((field.getName().equals("unknown")) && hideUnknownData) {
            continue;
         }

         if (units.isEmpty()) {
            csv.set(mesg.getName() + "." + field.getName(subFieldIndex), t);

         }
         else {
            csv.set(mesg.getName() + "." + field.getName(subFieldIndex) + "[" + units + "]", t);
         }
      }
      // Ends the row after every kept field's column has been set.
      csv.writeln();
   }
}
