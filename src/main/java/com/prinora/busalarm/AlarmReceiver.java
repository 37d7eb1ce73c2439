package com.prinora.busalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 예약된 배차 알람(AlarmPlugin.scheduleAlarm) 도착 → AlarmService 로 강제 알람.
 * 알람의 extras(title, body, id, dispatchId, kind)를 그대로 넘긴다.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Intent svc = new Intent(ctx, AlarmService.class);
        svc.putExtras(intent);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
            else ctx.startService(svc);
        } catch (Exception ignored) {}
    }
}
