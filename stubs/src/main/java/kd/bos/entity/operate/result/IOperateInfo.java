/*
 * Stand-in of the host platform (not its real code): one error of an operation, with the pk of
 * the bill it belongs to.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
