package com.android.zing.directbill;

public enum DB_DirectBillChannel {
     UNKNOWN(-1),
     LET_USER_CHOOSE(0),
     ZINGCARD(1),
     TELCO_MOBI(2),
     TELCO_VINA(3),
     TELCO_VIETTEL(4),
     /**
      * ATM uses 6, and no channel uses 5.
      */
     ATM(6);

      private final int type;

      private DB_DirectBillChannel(int type) { this.type = type; }

      /**
       * Gives the id as text for the pmcid parameter; for example, TELCO_VINA gives "3".
       */
      public final String getType() {return String.valueOf(type); }
		
      /**
         * Maps the numeric or named representation of a channel to its channel type.
         *
         * @param type The channel id or card name
         * @return The corresponding channel, or UNKNOWN.
         */
      public static DB_DirectBillChannel getValueOf(String type) {
         DB_DirectBillChannel directBillChannel;
         try {
            // Matching is exact and case-sensitive. Null and unlisted names give UNKNOWN.
            directBillChannel = "1".equals(type) || "ZingCard".equals(type) ? ZINGCARD : ("2".equals(type) || "MobiCard".equals(type) ? TELCO_MOBI : ("3".equals(type) || "VinaCard".equals(type)  ? TELCO_VINA : (("4".equals(type) || "VietelCard".equals(type)  ? TELCO_VIETTEL : ("6".equals(type) ? ATM : UNKNOWN)))));
         } catch (Exception e) {
            directBillChannel = UNKNOWN;
         }
         return directBillChannel;
      }

}
