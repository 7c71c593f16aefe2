/*
 * Builds an auto-scrolling image carousel on a ViewPager. Callers set a list of BannerBean items
 * and then call start, which makes one image view per item, loads each image asynchronously, adds
 * a row of dot indicators, and attaches the pager adapter and a page listener. A single-thread
 * timer then posts a message every intervalTime seconds to the handler, which advances
 * currentPosition with wraparound and moves the pager. The page listener repaints the dots.
 * Scrolling stops when the view detaches from the window and restarts when it reattaches.
 */
package layout.common.myBanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.elrirel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.async.BitmapCallback;
import app.util2.AppUtils;
import app.util2.CancelToken;

import imaging.Dimensions;

import layout.common.SafeImageView;

import analytics.MediaFrameCache;

/**
 * 自定义banner组件
 */

public class BannerM extends RelativeLayout
{

	public Context context;

	//轮播图数据列表
	public List<BannerBean> bannerBeans;

	//轮播图资源列表
	public List<ImageView> imageViews;

	//指示器list
	public List<View> indicatorViews;

	//未选中指示器Drawable
	public GradientDrawable normalIndicator;

	//选中指示器Drawable
	public GradientDrawable selectedIndicator;

	//指示器通用颜色，只能通过构造方法传入，否则不生效
	public int indicatorColor;

	//当前轮播位置
	public int currentPosition = 0;

	//默认图片相应的资源id
	public int defaultImageResId = R.drawable.qq_large;

	//默认图片 drawable
	public Drawable defaultImage = null;

	//图片加载适配
	public Dimensions imageSize;

	//调度线程池，在指定任务后经过固定时间开始执行
	public ScheduledExecutorService scheduler;

	//轮播图ViewPager
	public ViewPager viewPager;

	//轮播图Adapter
	public ImagePagerAdapter adapter;

	//轮播时间间隔
	public int intervalTime = 5;

	//指示器样式，默认底部样式 (256 右侧, 其他 底部)
	public int indexPosition = 257;

	/**
	 * The handler is bound to the looper of the thread that constructs the view. It acts only on
	 * message 0, so every timed page change runs on that thread rather than on the timer thread.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				// Advances with wraparound: with 3 slides, position 2 becomes (2 + 1) % 3 = 0,
				// back to the first slide. This relies on start having filled imageViews.
				currentPosition = (currentPosition + 1) % imageViews.size();
				viewPager.setCurrentItem(currentPosition % imageViews.size());
			}
		}
	};

	/**
	 * Optional; while it is null, taps on slides do nothing.
	 */
	public OnBannerClickListener listener;

	public interface OnBannerClickListener
	{
		void onBannerClick(int position);
	}

	public BannerM(Context context)
	{
		this(context, null);
	}

	public BannerM(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public BannerM(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Every constructor ends here, so each instance inflates its layout and reads its XML
		// attributes.
		init(context, attrs, defStyle);
	}

	//暴露BannerBean数据到外层，供BannerBean数据请求使用
	public BannerM setBannerBeans(List<BannerBean> bannerBeans)
	{
		// Stores the list reference as given. Set it before calling start, which reads it to build
		// the slides and dots.
		this.bannerBeans = bannerBeans;
		return this;
	}

	//setter for listener
	public BannerM setOnBannerClickListener(@Nullable OnBannerClickListener listener)
	{
		this.listener = listener;
		return this;
	}

	/**
	 * Inflates view_banner_m into this layout and finds the pager. It then reads the bannerM
	 * attributes, falling back to 5 seconds and position 257 when an attribute is absent.
	 */
	public final void init(Context context, AttributeSet attrs, int defStyle)
	{
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.view_banner_m, this, true);
		viewPager = (ViewPager)findViewById(R.id.vp_banner);


		//获取xml配置属性
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.bannerM, defStyle, 0);
		if (typedArray != null)
		{
			defaultImage = typedArray.getDrawable(R.styleable.bannerM_defaultImageDrawable);
			intervalTime = typedArray.getInteger(R.styleable.bannerM_intervalTime, 5);
			indexPosition = typedArray.getInteger(R.styleable.bannerM_indexPosition, 257);
			ColorStateList colorStateList = typedArray.getColorStateList(R.styleable.bannerM_indexColor);
			if (colorStateList != null)
			{
				// The colour is resolved once, for the drawable state at this point. A result of 0
				// counts as no colour, and initIndicators then uses the red resource.
				indicatorColor = colorStateList.getColorForState(getDrawableState(), 0);
			}
			typedArray.recycle();
		}
	}

	//只要 setBannerBeans 数据完成，就可以调用此方法开始
	public void start()
	{
		try{
			// A missing or empty list raises an exception that the catch below drops, so start
			// does nothing in that case. An exception from a later step is dropped the same way,
			// and any steps already done stay in place.
			if (bannerBeans == null || bannerBeans.size() == 0)
			{
				throw new NullPointerException("bannerBeanList == null");
			}
			// Order matters: imageViews and indicatorViews must be filled before the adapter and
			// the page listener use them, because the adapter's page count comes from
			// indicatorViews.
			loadImages();
			initIndicators();
			viewPager.addOnPageChangeListener( new PageChangeListener());
			adapter = new ImagePagerAdapter();
			viewPager.setAdapter(adapter);
			startAutoScroll();
		}
		catch ( Exception e)
		{
			
		}
	}

	//创建所需要 轮播图数量的 ImageView
	@SuppressLint("ClickableViewAccessibility")
	public final void loadImages()
	{
		if (imageSize == null)
		{
			// The decode size is 600 x 200 dp converted to pixels; at density 2.0 that is 1200 x
			// 400. It is computed once and reused on later calls.
			imageSize = new Dimensions((int)(600 * AppUtils.getDensity()), (int)(200 * AppUtils.getDensity()));
		}
		int size = bannerBeans.size();
		imageViews = new ArrayList<>(size);

		for (int i = 0; i < size; i++)
		{
			// Slides are added in bean order, so a view's index in imageViews equals its bean's
			// index.
			final ImageView imageView = new SafeImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViews.add(imageView);
			imageView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
					{
						// The tapped view's index is looked up at click time, so the listener
						// receives the bean position.
						listener.onBannerClick(indexOfImage(imageView));
					}
				}
			});
			String url = bannerBeans.get(i).getResId();
			// Loads the bean's imageUrl at imageSize, and the callback sets the bitmap on this
			// slide's own view. Each load gets a new CancelToken that is not kept here.
			MediaFrameCache.getInstance().loadAsync( url,0L,imageSize,new BitmapCallback<Bitmap>()
			{
				@Override
				public void doAction(Bitmap t)
				{
					imageView.setImageBitmap(t);
				}
			},new CancelToken());
		}
	}

	/**
	 * Searches by object identity and returns -1 if the view is not one of the slides.
	 */
	public final int indexOfImage(ImageView imageView)
	{
		for (int i = 0; i < imageViews.size(); i++)
		{
			if (imageView == imageViews.get(i))
			{
				return i;
			}
		}
		return -1;
	}

	public final void initIndicators()
	{
		// The dot count follows bannerBeans, so it equals the slide count.
		int len = 0;
		if (bannerBeans != null)
		{
			len = bannerBeans.size();
		}
		indicatorViews = new ArrayList<>(len);
		ViewGroup parent;
		// The value 256 selects the right-side stub. Every other value, including the default 257,
		// uses the bottom stub. The chosen ViewStub is inflated, and its LinearLayout becomes the
		// parent of the dots.
		if (indexPosition == 256)
		{
			((ViewStub)findViewById(R.id.vs_index_right)).inflate();
			parent = (LinearLayout)findViewById(R.id.ll_index_right);
		}
		else
		{
			((ViewStub)findViewById(R.id.vs_index_bottom)).inflate();
			parent = (LinearLayout)findViewById(R.id.ll_index_bottom);
		}

		//初始化指定指示器的样子=========================================================================
		normalIndicator = new GradientDrawable();
		normalIndicator.setShape(GradientDrawable.OVAL);
		normalIndicator.setColor(context.getResources().getColor(R.color.blue));

		selectedIndicator = new GradientDrawable();
		selectedIndicator.setShape(GradientDrawable.OVAL);
		// A nonzero indicatorColor from XML colours the selected dot; otherwise the red resource
		// is used. Unselected dots always use blue.
		if (indicatorColor != 0)
		{
			selectedIndicator.setColor(indicatorColor);
		}
		else
		{
			selectedIndicator.setColor(context.getResources().getColor(R.color.red));
		}

		// All dots share the two drawables, so onPageSelected only swaps backgrounds. Each dot is
		// 8 x 8 dp with 4 dp to its right, and the first starts selected to match page 0.
		for (int i = 0; i < len; i++)
		{
			View view = new View(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPxWithContext(8, context),
					AppUtils.dpToPxWithContext(8, context));
			
			//number 4 is the margin between indicators(circles)
			params.rightMargin = AppUtils.dpToPxWithContext(4, context);
			view.setLayoutParams(params);
			if (i == 0)
			{
				view.setBackgroundDrawable(selectedIndicator);
			}
			else
			{
				view.setBackgroundDrawable(normalIndicator);
			}
			view.bringToFront();
			indicatorViews.add(view);
			parent.addView(view);
		}
	}

	//开始自动播放
	public final void startAutoScroll()
	{
		// A new scheduler is made on each call; an earlier one is shut down first.
		if (scheduler != null)
		{
			scheduler.shutdownNow();
		}
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// The first tick comes one interval after the start, then one every interval; with the
		// default that is at 5, 10 and 15 seconds.
		scheduler.scheduleAtFixedRate(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on the scheduler thread; the position update and the page change are
				// both posted to the main thread through the handler.
				handler.obtainMessage(0).sendToTarget();
			}
		}, intervalTime, intervalTime, TimeUnit.SECONDS);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Restarts only when a scheduler exists and has been shut down, as onDetachedFromWindow
		// does. Before start there is nothing to resume, and currentPosition carries over.
		if (scheduler != null && scheduler.isShutdown())
		{
			startAutoScroll();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		if (scheduler != null)
		{
			// shutdownNow stops further ticks, but messages already posted to the handler can
			// still arrive.
			scheduler.shutdownNow();
		}
		super.onDetachedFromWindow();
	}

	public class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter
	{
		@Override
		public int getCount()
		{
			// The page count equals the number of dots, so there are no extra pages: after the
			// last slide, the timer jumps back to page 0.
			return indicatorViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View container, int index)
		{

			// The index is reduced modulo the slide count and shifted if negative: -1 with 3
			// slides gives -1 % 3 = -1, then 3 + (-1) = 2. The same view objects are always
			// reused.
			int position = index % imageViews.size();

			//使操作始终只是针对0 - imageViews.size()的数据,保证控件是同一个
			if (position < 0)
			{
				position = imageViews.size() + position;
			}

			View view = imageViews.get(position);
			// A view can have only one parent, so it is detached before being added to the pager.
			ViewParent parent = view.getParent();
			if (parent != null)
			{
				ViewGroup group = (ViewGroup)parent;
				group.removeView(view);
			}
			((ViewPager)container).addView(view);
			// The view itself is the page key, which matches the identity test in
			// isViewFromObject.
			return view;
		}

		@Override
		public void startUpdate(View view)
		{
		}

		/**
		 * Pages are left attached here; instantiateItem detaches a view before adding it again.
		 */
		@Override
		public void destroyItem(View container, int position, Object object)
		{
		}

		@Override
		public void finishUpdate(View view)
		{
		}

		@Override
		public Parcelable saveState()
		{
			// No pager state is saved or restored.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override
		public void onPageScrollStateChanged(int arg0)
		{
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}

		@Override
		public void onPageSelected(int arg0)
		{
			// Setting currentPosition here means the next timer tick continues from a page the
			// user swiped to.
			currentPosition = arg0;

			for (int i = 0; i < bannerBeans.size(); i++)
			{
				// Only the dot at the selected index gets the selected drawable; every other dot
				// gets the normal one.
				if (arg0 % imageViews.size() == i)
				{
					indicatorViews.get(i).setBackgroundDrawable(selectedIndicator);
				}
				else
				{
					indicatorViews.get(i).setBackgroundDrawable(normalIndicator);
				}
			}
		}
	}
}
