package com.brisato.lib.infoview;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.brisato.lib.utils.PkgUnit;
import com.brisato.lib.utils.PushData;

import java.io.File;

/**
 * The recommendation image "push_path" of the push "push_id", or, when the intent names none
 * (showRecomdUI), that of the first available push; without an image the screen closes. A or a
 * touch opens the push (handlePushData with show); back or another controller key closes it,
 * which is recorded as handling it without display.
 */
public class ViewTypeThreeDelegate extends InfoViewDelegate {
	private int pushId;

	public ViewTypeThreeDelegate(Activity activity) {
		super(activity);
	}

	@Override
	public void create() {
		String path = activity.getIntent().getStringExtra("push_path");
		pushId = activity.getIntent().getIntExtra("push_id", -1);
		if (path == null) {
			PushData pd = recomdService.getAvailablePushData(activity.getPackageName());
			PkgUnit unit = pd == null ? null : recomdService.getPkgUnit(pd.packageName);
			if (unit != null) {
				path = pd.getImage(unit);
				pushId = (int) pd.id;
			}
		}
		if (path == null || !new File(path).exists()) {
			activity.finish();
			return;
		}
		ImageView image = new ImageView(activity);
		image.setImageBitmap(BitmapFactory.decodeFile(path));
		activity.setContentView(image);
	}

	@Override
	protected void close(boolean open) {
		if (activity.isFinishing()) {
			return;
		}
		recomdService.handlePushData(pushId, open);
		activity.finish();
	}
}
