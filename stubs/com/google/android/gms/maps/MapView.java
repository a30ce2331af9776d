package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for the map SDK's view (a renderer, not served): no map tiles; each marker is drawn as
 * a red dot with its title, placed by latitude and longitude within the markers' own bounds.
 */
public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(232, 240, 232));
        dot.setColor(Color.RED);
        label.setColor(Color.BLACK);
        label.setTextSize(12 * context.getResources().getDisplayMetrics().density);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Calls back at once on the caller's thread; the SDK calls back only once the map is
        // ready.
        callback.onMapReady(map);
    }

    /**
     * Empty here, as are the three below; the SDK's MapView needs these lifecycle calls forwarded
     * to it.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map.markers.isEmpty()) {
            return;
        }
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (MarkerOptions marker : map.markers) {
            minLat = Math.min(minLat, marker.getPosition().latitude);
            maxLat = Math.max(maxLat, marker.getPosition().latitude);
            minLng = Math.min(minLng, marker.getPosition().longitude);
            maxLng = Math.max(maxLng, marker.getPosition().longitude);
        }
        float margin = 40 * getResources().getDisplayMetrics().density;
        float width = getWidth() - 2 * margin;
        float height = getHeight() - 2 * margin;
        for (MarkerOptions marker : map.markers) {
            double x = maxLng == minLng ? 0.5 : (marker.getPosition().longitude - minLng) / (maxLng - minLng);
            double y = maxLat == minLat ? 0.5 : (maxLat - marker.getPosition().latitude) / (maxLat - minLat);
            float cx = margin + (float) x * width;
            float cy = margin + (float) y * height;
            canvas.drawCircle(cx, cy, 8 * getResources().getDisplayMetrics().density, dot);
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), cx + 12, cy + 4, label);
            }
        }
    }
}
