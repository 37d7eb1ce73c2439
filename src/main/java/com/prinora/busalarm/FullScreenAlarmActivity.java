package com.prinora.busalarm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * 풀스크린 알람 Activity — 잠금화면 위로 즉시 표시.
 * setShowWhenLocked + turnScreenOn 으로 잠금화면 자동 우회 (시스템 알람 동작).
 */
public class FullScreenAlarmActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 잠금화면 위에 표시 + 화면 깨움 (Android 8.1+ shim)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      // On API 27+ these activity calls replace the window flags. On a secure lock screen,
      // requestDismissKeyguard asks for credentials, but the alarm is shown over the lock screen
      // either way.
      setShowWhenLocked(true);
      setTurnScreenOn(true);
      KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      if (km != null) km.requestDismissKeyguard(this, null);
    } else {
      getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      );
    }
    // Keeps the screen from timing out while the alarm waits for a tap.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.activity_alarm);
    bind(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the newest alarm. bind rewrites the texts and replaces
    // every click listener, so the buttons always act on the latest ids.
    setIntent(intent);
    bind(intent);
  }

  private void bind(Intent i) {
    if (i == null) return;
    final int alarmId = i.getIntExtra("id", 0);
    final int dispatchId = i.getIntExtra("dispatchId", 0);
    final String kind = i.getStringExtra("kind");
    final boolean sos = i.getBooleanExtra("sos", false);
    String title = i.getStringExtra("title");
    String body = i.getStringExtra("body");

    TextView titleView = findViewById(R.id.alarm_title);
    TextView bodyView = findViewById(R.id.alarm_body);
    titleView.setText(title != null ? title : "배차 알림");
    bodyView.setText(body != null ? body : "");

    TextView brand = findViewById(R.id.alarm_brand);
    if (brand != null) brand.setText(sos ? "버스알람 · SOS 긴급알람" : "버스알람 · 배차 알람");

    final Button confirm = findViewById(R.id.alarm_confirm);
    final Button close = findViewById(R.id.alarm_close);
    final Button tmap = findViewById(R.id.alarm_tmap);

    // SOS 좌표: 둘 다 있으면 T맵 버튼 표시, 없으면 숨기고 해제만.
    String lat = i.getStringExtra("lat");
    String lng = i.getStringExtra("lng");
    String goalName = i.getStringExtra("goalName");
    // Both coordinates are required. A lone lat or lng hides the T map button.
    boolean hasLoc = lat != null && !lat.isEmpty() && lng != null && !lng.isEmpty();

    if (sos) {
      // 1) 해제 — 소리/진동 정지 (화면은 유지: 아래 버튼 눌러야 닫힘)
      // 2) "알람 해제됨 · 눌러서 닫기" → 버튼 누르면 Activity 종료
      // 3) T맵 — 알람 해제 후 길안내
      close.setVisibility(View.GONE);
      confirm.setEnabled(true);
      confirm.setText("🔕 알람 해제");
      // The first tap only silences the alarm. releaseSos then rebinds this button so that the
      // second tap closes the screen.
      confirm.setOnClickListener(v -> releaseSos(dispatchId, kind, confirm, close));
      close.setOnClickListener(v -> finish());

      if (hasLoc) {
        tmap.setVisibility(View.VISIBLE);
        tmap.setText("🧭 긴급 지원 위치로 바로가기 (T맵)");
        tmap.setOnClickListener(v -> {
          // The alarm is stopped before navigation opens, so the sound does not keep playing over
          // the map.
          releaseSos(dispatchId, kind, confirm, close);
          openTmap(lat, lng, goalName);
        });
      } else {
        tmap.setVisibility(View.GONE);
      }
      return;
    }

    // For non-SOS alarms a single button both stops the alarm and closes the screen.
    close.setVisibility(View.GONE);
    confirm.setEnabled(true);
    confirm.setText("알람 해제 · 여기를 누르세요");
    confirm.setOnClickListener(v -> confirm(alarmId, dispatchId, kind));

    // 전화번호가 있으면 → [배차실에 전화] 버튼.
    // Activity에서 ACTION_DIAL 인텐트는 CALL_PHONE 권한 없이 다이얼러를 연다.
    // 해제가 곧 닫기이므로 별도 [닫기]는 안 둠. 누르면 알람 해제 후 다이얼러 전환.
    String phone = i.getStringExtra("phone");
    if (phone != null && !phone.isEmpty()) {
      tmap.setVisibility(View.VISIBLE);
      tmap.setText("📞 배차실에 전화");
      // The order is stop, then open the dialer, then finish. The dialer opens even though this
      // activity closes.
      tmap.setOnClickListener(v -> { stopAlarm(dispatchId, kind); dialPhone(phone); finish(); });
    } else {
      tmap.setVisibility(View.GONE);
    }
  }

  /** SOS 해제: 사운드/진동만 끄고 화면은 유지(버튼 누르면 닫힘). */
  private void releaseSos(int dispatchId, String kind, Button confirm, Button close) {
    Intent svc = new Intent(this, AlarmService.class);
    svc.setAction("STOP");
    svc.putExtra("dispatchId", dispatchId);
    // A missing kind is sent to AlarmService as "login".
    svc.putExtra("kind", kind != null ? kind : "login");
    startService(svc);
    confirm.setEnabled(true);
    confirm.setText("✅ 알람 해제됨 · 눌러서 닫기");
    confirm.setOnClickListener(v2 -> finish());
    close.setVisibility(View.VISIBLE);  // [닫기] 노출
  }

  /** T맵 길안내 직접 실행 — 팝업 안 띄우게.
      우선: tmap://route?goalname=&goalx=&goaly= (경로안내 바로 시작).
      폴백: Google Maps https://www.google.com/maps/dir/?api=1&destination=lat,lng */
  private void openTmap(String lat, String lng, String goalName) {
    String name = (goalName == null || goalName.isEmpty()) ? "긴급 지원요청" : goalName;
    String encName = Uri.encode(name);
    // 1) T Map 직접 URI (경로안내 즉시 시작)
    try {
      // T map takes goalx as longitude and goaly as latitude. The name is URL-encoded, and the
      // coordinates are inserted exactly as received. If no app handles tmap:, startActivity
      // throws and the Google Maps link is tried next.
      String tmap = "tmap://route?goalname=" + encName + "&goalx=" + lng + "&goaly=" + lat;
      Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(tmap));
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(it);
      return;
    } catch (Exception ignored) {}
    // 2) Google Maps 길찾기 URL
    try {
      // If this also fails, nothing opens and the alarm screen stays.
      String gm = "https://www.google.com/maps/dir/?api=1&destination=" + lat + "," + lng;
      Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(gm));
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(it);
    } catch (Exception ignored) {}
  }

  private void stopAlarm(int dispatchId, String kind) {
    Intent svc = new Intent(this, AlarmService.class);
    svc.setAction("STOP");
    svc.putExtra("dispatchId", dispatchId);
    svc.putExtra("kind", kind != null ? kind : "login");
    startService(svc);
  }

  /** ACTION_DIAL — CALL_PHONE 권한 불필요(다이얼러만 열고 사용자가 통화 확정). 실패해도 무시. */
  private void dialPhone(String phone) {
    try {
      Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
      it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(it);
    } catch (Exception ignored) {}
  }

  private void confirm(int alarmId, int dispatchId, String kind) {
    // ① 서비스 STOP — 소리/진동 정지
    Intent svc = new Intent(this, AlarmService.class);
    svc.setAction("STOP");
    svc.putExtra("dispatchId", dispatchId);
    svc.putExtra("kind", kind != null ? kind : "login");
    startService(svc);

    // ② 실제 배차 알람이면 MainActivity로 알람 확인 전달 (테스트 알람은 제외)
    if (dispatchId > 0 && !"test".equals(kind)) {
      // SOS and strong alerts from FcmService carry dispatchId 0 and kind "test", so only real
      // dispatch alarms reach MainActivity.
      Intent ui = new Intent(this, MainActivity.class);
      ui.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      ui.putExtra("confirmDispatchId", dispatchId);
      ui.putExtra("confirmKind", kind != null ? kind : "login");
      ui.putExtra("confirmNativeId", alarmId);
      startActivity(ui);
    }
    finish();
  }

  /**
   * Because super is not called, the default finish never runs.
   */
  @Override
  public void onBackPressed() {
    // 뒤로가기로 닫지 못하게 차단. 버튼으로만 종료.
  }
}
