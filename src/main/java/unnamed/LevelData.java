/*
 * Holds one level description read from a data stream: an optional name, named events with short
 * values, named flags with integer parameter lists, and packed condition words. read fills these
 * in that order. checkConditions tests the conditions against a flag mask, a value and
 * GameProgress.bonus. create preallocates small arrays, while newInstance leaves them null for
 * read to allocate.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class LevelData {
   public boolean loaded = false;
   public String[] eventNames;
   public short[] eventValues;
   public int eventCount = 0;
   public String name = null;
   public String[] flagNames;
   public int flagCount = 0;
   public int[][] flagParams;
   public int[] conditions;
   public int conditionCount = 0;
   public int priority = 0;

   private LevelData() {
   }

   public static final LevelData create() {
      LevelData data = new LevelData();
      data.conditions = new int[3];
      data.flagParams = new int[5][1];
      data.eventNames = new String[6];
      data.eventValues = new short[6];
      data.flagNames = new String[5];
      return data;
   }

   public static final LevelData newInstance() {
      return new LevelData();
   }

   /**
    * Resets only the counts; the arrays and their contents stay allocated.
    */
   public final void clearCounters() {
      this.conditionCount = 0;
      this.flagCount = 0;
      this.eventCount = 0;
   }

   /**
    * Drops the arrays and clears loaded; the counts are not touched.
    */
   public final void release() {
      this.loaded = false;
      this.conditions = null;
      this.flagParams = (int[][])null;
      this.eventNames = null;
      this.eventValues = null;
      this.flagNames = null;
   }

   /**
    * Returns the type of the first condition that fails, or -1 when all pass or there are none;
    * unknown types always pass. Type 6 needs bit param set in flags, 7 needs value >= amount, 8
    * needs value < amount, 9 needs bonus >= param, and 15 needs bonus < param. Example: type 7
    * with amount 100 and value 50 returns 7.
    */
   public final int checkConditions(int flags, int value) {
      int index = 0;

      while(true) {
         if (index >= this.conditionCount) {
            return -1;
         }

         // Each condition packs its type in the top byte, a parameter in the next byte and an amount in the low half
         int condition = this.conditions[index];
         int param = (condition & 16711680) >> 16;
         int amount = condition & 65535;
         switch((condition & -16777216) >> 24) {
         case 6:
            if ((flags & 1 << param) == 0) {
               return 6;
            }
            break;
         case 7:
            if (value < amount) {
               return 7;
            }
            break;
         case 8:
            if (value >= amount) {
               return 8;
            }
            break;
         case 9:
            if (GameProgress.bonus < param) {
               return 9;
            }
            break;
         case 15:
            if (GameProgress.bonus >= param) {
               return 15;
            }
         }

         ++index;
      }
   }

   public final void read(DataInputStream stream) {
      try {
         this.name = stream.readUTF();
         // The marker name EMPTY is stored as null.
         if (this.name.equals("EMPTY")) {
            this.name = null;
         }

         this.eventCount = stream.readInt();
         this.eventNames = new String[this.eventCount];
         this.eventValues = new short[this.eventCount];

         int i;
         for(i = 0; i < this.eventCount; ++i) {
            this.eventNames[i] = stream.readUTF();
            this.eventValues[i] = stream.readShort();
         }

         this.flagCount = stream.readInt();
         this.flagNames = new String[this.flagCount];
         this.flagParams = new int[this.flagCount][];

         for(i = 0; i < this.flagCount; ++i) {
            this.flagNames[i] = stream.readUTF();
            int paramCount;
            // A flag with a zero or negative parameter count keeps a null parameter array.
            if ((paramCount = stream.readInt()) > 0) {
               this.flagParams[i] = new int[paramCount];

               for(int j = 0; j < paramCount; ++j) {
                  this.flagParams[i][j] = stream.readInt();
               }
            }
         }

         this.conditionCount = stream.readInt();
         this.conditions = new int[this.conditionCount];

         for(i = 0; i < this.conditionCount; ++i) {
            this.conditions[i] = stream.readInt();
         }

      } catch (Exception e) {
         return;
      }
   }

   static {
      String[] modes = new String[]{"RegularGame", "Practice", "TimeChallenge", "TrickShot", "Talent", "Replay"};
      Vector list = new Vector();
   }
}
