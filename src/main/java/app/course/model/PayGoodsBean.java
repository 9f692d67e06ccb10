/*
 * Plain model of a purchasable package with price, status, type, quota and time fields; toString
 * lists every field under the label payGoodsBean.
 */
package app.course.model;

public class PayGoodsBean {
    public int id;
    public String name;//套餐名称
    public int price;//价格
    public int status;//上下架商品状态
    public String type;//商品类型
    public long createUserId;//创建人
    public long departmentId;//创建部门
    public int productId;//商品id
    /**
     * quota and purchasedNumber are Integer objects, so they stay null when not set, while the int
     * fields start at 0.
     */
    public Integer quota;//授权码数量
    public String description;//商品描述
    /**
     * addTime is only a number; it is read together with addTimeUnit.
     */
    public int addTime;//时间数值
    public String addTimeUnit;//时间单位
    public Integer purchasedNumber;//已经购买数量
    public String createDate;//创建日期
    public String updateDate;//更新日期

    @Override
    public String toString() {
        return "payGoodsBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", price=" + price +
                ", status=" + status +
                ", type='" + type + '\'' +
                ", createUserId=" + createUserId +
                ", departmentId=" + departmentId +
                ", productId=" + productId +
                ", quota=" + quota +
                ", description='" + description + '\'' +
                ", addTime=" + addTime +
                ", addTimeUnit='" + addTimeUnit + '\'' +
                ", purchasedNumber=" + purchasedNumber +
                ", createDate='" + createDate + '\'' +
                ", updateDate='" + updateDate + '\'' +
                '}';
    }
}
