/*
 * Groups learning statistics: plain duration strings plus three nested blocks, each pairing a
 * current and a last value with an increase.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

public class BaseSituationDataBean {

   public Accuracy accuracy;
   public String allduration;
   public String correctduration;
   public String learnduration;
   public Topicnum topicnum;
   public Videonum videonum;
   public String wrongbookduration;

   public static class Accuracy {
      /**
       * currentnum : 0.33
       * increase : 0%
       * lastnum : 0.33
       */

      public String currentnum;
      /**
       * increase is a String here, so values such as 0% keep their percent sign, unlike the int
       * increase in Videonum and Topicnum.
       */
      public String increase;
      public String lastnum;
   }

   public static class Videonum {
      /**
       * currentnum : 0
       * increase : 0
       * lastnum : 0
       */

      public String currentnum;
      public int increase;
      public String lastnum;
   }

   public static class Topicnum {
      /**
       * currentnum : 0
       * increase : 0
       * lastnum : 0
       */

      public String currentnum;
      public int increase;
      public String lastnum;
   }
}
