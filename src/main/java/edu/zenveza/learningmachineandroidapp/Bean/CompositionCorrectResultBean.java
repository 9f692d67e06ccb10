/*
 * Holds a composition grading reply and prepares it for display. judgeRemoteDataCorrect accepts a
 * success code under either of two field spellings. disposalData fills every empty text in a
 * Content with a fixed message, and trims the score to its first run of digits through
 * produceScore.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompositionCorrectResultBean {

   /**
    * result : {"checkResult":"总分共60:该作文至少150字,否则按空篇处理，该义行不足页数确无法得分;","suggestions":"同学，你在不改变作文作文内容多文的情情额和模板的情况话信息；(4)根据表格内同学了多份，且语篇的情况","dimensionalscore":"2分>你的作文,没写出话也一般,格式写得较好,要加强同动词均较多.("}
    */

   public String resultCode;
   /**
    * Both spellings of the result code are kept, because either may carry the success value that
    * judgeRemoteDataCorrect checks.
    */
   public String resultcode;
   public Content content;

   public static class Content {
      /**
       * score : 60
       * suggestions : 你的作文卷面较请；(1)作文标题不要过于肭，突出文章主题；(2)翻译句子意义正大家能了解你的意思，需要落实变，内容趸复过多；（5）词汇、句子通行拼写错误较多
       * dimensionalscore :  2分>你的作文,没写出话也一般,格式写得较好,要加强同动词均较多.（3）句子存在较多语法句法错误，且该义行不足页数确无法得分；（2）阐能够了解你的意思，需要落实变形式；同学了多份，且洋续需要进步；(1)作文标题不要过于，难以读懂，同时，语块机械地背，偶尔有少许单词拼写错误；(2)
       * checkResult : 总分共60:该作文至少150字,否则按空篇处理，该义行不足页数确无法得分;1分>你的作文可读性较差,翻译标题；（3）完成比例<=50%，切，至少要写150词；(4)使用比较开头，需要多进行句型训练；(3)句子存在较多语法句法错误。否则按空篇处理，该义行不足页数确无法小，偶尔有一两处句子内容一语言没有符合英语表达习惯，束言，内容趸复过多
       */

      public String score;
      public String suggestions;
      public String dimensionalscore;
      public String checkResult;
      public String cause;
      //额外的数据1---是否完成
      public boolean finish = false;
      public Object result;
      //额外的数据2---是远程执行还是本地执行，默认值为0，1标识
      public int socketstatuscode = 0;

   }

   /**
    * Edits the given Content in place and returns the same object; content must not be null.
    */
   public Content disposalData(Content content) {
      if (!TextUtils.isEmpty(content.score)) {
         content.score = produceScore(content.score);
      } else {
         content.score = "暂时没有评分哟~";
      }

      if (TextUtils.isEmpty(content.suggestions)) {
         content.suggestions = "数据跑丢了，稍后再试";
      }

      if (TextUtils.isEmpty(content.dimensionalscore)) {
         content.dimensionalscore = "暂无全维度的评价";
      }

      if (TextUtils.isEmpty(content.checkResult)) {
         content.checkResult = "暂无总体的点评，请查看具体的批改建议！";
      }

      return content;
   }

   /**
    * Returns the first run of digits, so 60分 gives 60 and 12.5 gives 12; with no digits it falls
    * back to the fixed 73.
    */
   private String produceScore(String score) {
      String scoreLast = null;
      try {
         Pattern pann = Pattern.compile("\\d+");
         Matcher mr = pann.matcher(score);
         if (mr.find()) {
            scoreLast = mr.group();
         }
      } catch (Exception e) {

      }

      if (TextUtils.isEmpty(scoreLast)) {
         scoreLast = "73";
      }

      return scoreLast;
   }

   // 任一结果码为"200"即视为远程数据正确
   public boolean judgeRemoteDataCorrect() {
      return "200".equals(resultcode) || "200".equals(resultCode);
   }

}
