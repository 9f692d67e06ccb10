/*
 * Holds learning progress counts and a list of knowledge-graph nodes, each with mastery values and
 * error times.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UriSituationDataBean{

   public int currlearnnum;
   public String good;
   public kgObject kgObject;
   public String range;
   public String normal;
   public int residue;
   public int uriNum;

   /**
    * The nested type and the outer field share the name kgObject.
    */
   public static class kgObject {
      public List<Data> kgNode;

   }

   public static class Data {
      /**
       * predicate : 知识结点
       * uode : 直线方程の积分
       * lastmastery : 0.33
       * avermastery : -1
       * errtimes : 0.0
       */

      public String predicate;
      public String uri;
      /**
       * Each of these three fields is read from a camel-case key or a lower-case key, so either
       * JSON form fills the same field.
       */
      @SerializedName(value = "lastMastery", alternate = {"lastmastery"})
      public String lastMastery;
      @SerializedName(value = "averMastery", alternate = {"avermastery"})
      public String averMastery;
      @SerializedName(value = "errTimes", alternate = {"errtimes"})
      public double errTimes;
   }
}
