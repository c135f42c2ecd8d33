// Stand-in for the host platform's operation message; not the real platform.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
