/*
 * Places a 54dp floating icon over the activity through its WindowManager. The icon can be
 * dragged, snaps to the nearest side edge on release, and opens WebLauncher on a tap. After 3
 * seconds without a touch, hideTimer strips the background and slides the icon half off its edge
 * at half opacity. It also swaps the touch listener for the click listener, and a tap on the click
 * listener restores the icon and restarts the timer. expanded and edgeSide record which state and
 * side the icon is in.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

/**
 * 创建一个可以一些调整的悬浮窗（可拖动，靠边显示）
 */
public class FloatWindow {

	/** 简单布局参数设置 */
	public WindowManager.LayoutParams layoutParams;
	/** 浮点视图 */
	public View floatView;
	/** 悬浮按钮 */
	public ImageView floatIcon;
	/** 窗口管理 */
	public static WindowManager windowManager;
	/** 屏幕宽 */
	public int screenWidth;
	/** 1：左侧  2：右侧 */
	public int edgeSide = 1;
	/** 初始坐标 x */
	public float downX;
	/** 初始坐标 y */
	public float downY;
	/** 结束坐标 x */
	public float lastRawX;
	/** 结束坐标 y */
	public float lastRawY;
	/** 移动了的距离 x */
	public float deltaX;
	/** 移动了的距离 y */
	public float deltaY;
	/** 当前上下文 */
	public Activity activity;
	/** 是否为展开模式 */
	public boolean expanded = true;
	/** 用于隐藏视图计时器 */
	public CountDownTimer hideTimer;
	/** 设置容器的触摸事件 */
	public View.OnTouchListener touchListener;

	/**
	 * 简单构建浮点视图的所有信息
	 */
	public FloatWindow(Activity activity) {
		this.activity = activity;
		initLayoutParams();
		createFloatView();
		startHideTimer();
	}

	/**
	 * 初始化悬浮窗布局参数，初始位置为左侧屏幕中部
	 */
	public final void initLayoutParams() {
		// The static windowManager is overwritten by each new instance, so it always belongs to
		// the activity that was created last.
		windowManager = activity.getWindowManager();
		screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.gravity = Gravity.START | Gravity.TOP;
		layoutParams.x = 0;
		// Gravity is START|TOP, so y counts from the top; on a 1920 px tall screen the icon starts
		// at y 960, at the left edge.
		layoutParams.y = (screenHeight / 2);
		layoutParams.width = DeviceUtils.dpToPx(activity, 54);
		layoutParams.height = DeviceUtils.dpToPx(activity, 54);
	}

	/**
	 * 开始隐藏计时
	 */
	public final void startHideTimer() {
		// 创建一个定时器
		hideTimer = new CountDownTimer(3000L, 3000L) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// The check skips the animation when the activity is already finishing.
				if (!activity.isFinishing() && floatIcon != null) {
					floatView.setBackground(null);
					int iconWidth = floatIcon.getWidth();
					AlphaAnimation alphaAnimation;
					if (edgeSide == 1) {
						// Moves the icon by half its width toward its edge; a 150 px icon on the
						// left shifts 75 px to x -75. fillAfter keeps it there after the 500 ms
						// animation.
						TranslateAnimation translateAnimation = new TranslateAnimation(0, -iconWidth / 2, 0, 0);
						alphaAnimation = new AlphaAnimation(1, 0.5F);
						AnimationSet animationSet = new AnimationSet(true);
						animationSet.addAnimation(translateAnimation);
						animationSet.addAnimation(alphaAnimation);
						animationSet.setInterpolator(new LinearInterpolator());
						animationSet.setDuration(500);
						animationSet.setFillAfter(true);
						floatIcon.startAnimation(animationSet);
					} else {
						TranslateAnimation translateAnimation = new TranslateAnimation(0, iconWidth / 2, 0, 0);
						alphaAnimation = new AlphaAnimation(1, 0.5F);
						AnimationSet animationSet = new AnimationSet(true);
						animationSet.addAnimation(translateAnimation);
						animationSet.addAnimation(alphaAnimation);
						animationSet.setInterpolator(new LinearInterpolator());
						animationSet.setDuration(500);
						animationSet.setFillAfter(true);
						floatIcon.startAnimation(animationSet);
					}
					// With the touch listener removed, the next tap reaches the click listener,
					// which undoes the hiding. While the touch listener is attached, it consumes
					// every event, so clicks never fire.
					floatIcon.setOnTouchListener(null);
					expanded = false;
				}
			}
		}.start();
	}

	/**
	 * 加载悬浮视图的信息
	 */
	public final void createFloatView() {
		// 返回浮点视图
		floatView = LayoutInflater.from(activity).inflate(ResourceUtils.getIdentifier(activity, "layout", "yxoc_float_view"), null);
		floatIcon = floatView.findViewById(ResourceUtils.getIdentifier(activity, "id", "game_float_iv"));
		windowManager.addView(floatView, layoutParams);
		// 设置容器的触摸事件
		touchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Cancelling on touch keeps the icon from hiding while it is being held or
						// dragged.
						hideTimer.cancel();
						lastRawX = downX = event.getRawX();
						lastRawY = downY = event.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						// Each move is applied relative to the previous event, but it only starts
						// once the total distance from the down point reaches the window touch
						// slop, so small jitter does not move the window.
						deltaX = event.getRawX() - lastRawX;
						deltaY = event.getRawY() - lastRawY;
						lastRawX = event.getRawX();
						lastRawY = event.getRawY();
						//如果移动偏移量未超过最小值，则不处理，避免点击事件无法触发
						ViewConfiguration configuration = ViewConfiguration.get(activity);
						int mTouchSlop = configuration.getScaledWindowTouchSlop();
						if (Math.abs(lastRawX - downX) >= mTouchSlop || Math.abs(lastRawY - downY) >= mTouchSlop) {
							// 按移动偏移量更新窗口位置
							layoutParams.x = (int) (layoutParams.x + deltaX);
							layoutParams.y = (int) (layoutParams.y + deltaY);
							// 更新悬浮窗位置
							windowManager.updateViewLayout(floatView, layoutParams);
						}
						break;
					case MotionEvent.ACTION_UP:
						// On release the total distance from the down point decides between a tap
						// and a drag. A tap opens WebLauncher and leaves the timer stopped.
						deltaX =event.getRawX() - downX;
						deltaY =event.getRawY() - downY;
						ViewConfiguration viewConfiguration = ViewConfiguration.get(activity);
						int touchSlop = viewConfiguration.getScaledWindowTouchSlop();
						if (Math.abs(deltaX) < touchSlop && Math.abs(deltaY) < touchSlop) {
							WebLauncher.open(activity, "");
							break;
						}

						// The release point picks the edge. Example: with a 1080 px screen, a
						// release at x 700 is at or past 540, so x becomes 1081 and edgeSide
						// becomes 2.
						int activityX = (int) event.getRawX();
						if (activityX < (screenWidth / 2)) {
							layoutParams.x = 0;
							edgeSide = 1;
						} else {
							layoutParams.x = (screenWidth + 1);
							edgeSide = 2;
						}
						// 更新悬浮窗位置，靠边显示
						windowManager.updateViewLayout(floatView, layoutParams);
						// The hide countdown restarts only after a drag, not after a tap.
						hideTimer.start();
						break;
				}
				return true;
			}
		};
		floatIcon.setOnTouchListener(touchListener);
		floatIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	// 设置一个动画
            	TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 0);
            	animation.setDuration(1000);
            	animation.setFillAfter(true);
            	floatIcon.startAnimation(animation);
                // 恢复悬浮窗背景
                floatView.setBackgroundResource(ResourceUtils.getIdentifier(activity, "drawable", "yxoc_bg_float"));
                // 更新悬浮窗位置
                windowManager.updateViewLayout(floatView, layoutParams);
				floatIcon.setOnTouchListener(touchListener);
                hideTimer.start();
				expanded = true;
			}
		});
	}
}
