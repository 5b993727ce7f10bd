package lvbu.wang.francemobile.receiver;

/**
 * 蓝牙模块收到的数据回调
 */

public interface ReceiveDataFromMotor
{
    // 收到电机的数据
    void receiveDataFromMotor(String data);
}
