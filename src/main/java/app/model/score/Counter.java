/*
 * Holds one mutable int, readable through its public field or getValue.
 */
package app.model.score;

/**
 * 计数器 - 纯数据实体
 * 职责：仅存储和返回数值，无任何业务逻辑
 */
public class Counter {
    public int value;

    public Counter(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
