/*
 * Builds the ad's view tree from an AdResponse. Each AdElement is rendered by type into an image,
 * icon-and-text, text or web view, then wrapped with top-left layout params in a ViewEntry. Each
 * entry is queued on an AdViewAdder, which attaches the views later. Bitmaps created along the way
 * are tracked so clearResources can recycle them and detach views. Construction goes through
 * create, which returns null if any element fails to render; init has already released what was
 * built by then.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.obtevel.android.ad.anim.AdAnimations;
import cn.obtevel.android.ad.ui.BitmapUtil;
import cn.obtevel.android.ad.ui.RecyclableView;
import cn.obtevel.android.ad.util.AdUtils;

import java.util.ArrayList;
import java.util.Vector;

public final class AdContainer extends RelativeLayout{
	
	private Context context=null;
	private AdResponse adData=null;
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Views that clearResources releases or clears; only the image branch of init adds to this
	 * list.
	 */
	private Vector<View> views=null;
	/**
	 * Every bitmap created here that clearResources must recycle; that method sets this list to
	 * null.
	 */
	private Vector<Bitmap> bitmaps=null;
	/**
	 * Stays null when the response has no group or no item list.
	 */
	private AdViewAdder adder=null;
	/**
	 * Holds the renderer of the last web-type element, if there is one.
	 */
	private AdWebView webView=null;
	
	private AdContainer( Context context){
		super(context);
		
		// Set to -1 until init reads the ad size from DeviceInfo.
		this.screenWidth=-1;
		this.screenHeight=-1;
		
		this.views=new Vector<View>();
		this.bitmaps=new Vector<Bitmap>();
		
		this.context=context;
		
		this.setFocusable(false);
		this.setClickable(false);
	}
	protected static Context contextOf( AdContainer container ){
		return container.context;
	}
	
	/**
	 * Returns a new bitmap of the same size: an opaque white border about two pixels wide, with
	 * the source masked to a rounded rectangle inside it; the source is not modified. For a
	 * 400x100 input, the clip bitmap is 397x97 and the mask spans (1,1) to (397,97) with radius 8,
	 * because the width exceeds 320. Drawing the clip at (1,1) places the image at (2,2) to
	 * (398,98) of the output. Inputs must be at least 4 pixels wide and high, since the clip is
	 * three pixels smaller.
	 */
	public static Bitmap roundCorners( Bitmap bitmap ) {
		Bitmap output = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap bmp_clip = Bitmap.createBitmap( bitmap.getWidth()-3, bitmap.getHeight()-3 ,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas( bmp_clip);
		Canvas outputCanvas = new Canvas( output );
		Paint paint = new Paint();
		Rect rect = new Rect(1, 1, bitmap.getWidth()-3, bitmap.getHeight()-3);
		Rect outputRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		float roundPx = 4;
		if(bitmap.getWidth()>320){
			roundPx=8;
		}
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.parseColor("#FFFFFFFF"));
		outputCanvas.drawRect(outputRect, paint);
		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#ffffffff"));
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps source pixels only where the rounded rectangle was just painted, so the
		// mask must be drawn before the bitmap.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		outputCanvas.drawBitmap(bmp_clip, 1, 1, null);
		
		return output;
	}
	
	
	/**
	 * Draws the element's text in its foreground color onto a screen-sized bitmap filled with its
	 * background color. It then adds the group's watermark image, or a default watermark, and
	 * wraps the result in an AdAnimations view with animation type 0. Returns null for empty text
	 * or on any exception, such as an unparsable color.
	 */
	private View createTextView( AdElementGroup group,AdElement element ) {
		View view=null;
		try {
			int animationType = 0;
			if(element.getTextContent()==null||element.getTextContent().length()<=0){
				AdUtils.logError(this, "广告文字内容为空！！");
				return view;
			}
			AdAnimations anim = new AdAnimations(getContext(), animationType );
			int w=DeviceInfo.getInstance().getScreenWidth(context);
			int h=DeviceInfo.getInstance().getScreenHeight(context);
			int backcolor=Color.parseColor(element.getBackgroundColor());
			int alpha=element.getTransparent();
			Bitmap BG=BitmapUtil.createColorBitmap(w,h ,backcolor );
			// Recorded at once so clearResources recycles the bitmap even if a later step throws.
			this.bitmaps.add( BG );
			byte[] bgImageData = element.getImageData();
			//生成文字内容
			Bitmap mainbmp=AdImageBuilder.buildTextAd( BG, element.getTextContent(), Color.parseColor(element.getForegroundColor()), getContext() );
			//生成水印
			byte[] markData=group.getWatermarkBytes();
			// Group watermark bytes take priority; without them a default watermark is drawn at
			// the ad size.
			if(markData!=null){
				Bitmap markbitm=BitmapFactory.decodeByteArray(markData, 0, markData.length);
				AdImageBuilder.drawWatermarkBitmap(mainbmp, DeviceInfo.getInstance().getAdWidth(context),DeviceInfo.getInstance().getAdHeight(context) , markbitm);
			}else{
				AdImageBuilder.drawWatermark( mainbmp, DeviceInfo.getInstance().getAdWidth(context),DeviceInfo.getInstance().getAdHeight(context) ,context);
			}
			this.bitmaps.add( mainbmp );
			anim.setScaleType(ImageView.ScaleType.FIT_XY);
			anim.setImage(mainbmp,bgImageData);
			view=anim.getView();
			
		} catch ( Exception e ) {
			AdUtils.logError(this, "创建TEXTView内容失败!");
		}
		return view;
	}
	
	/**
	 * Returns null when init reports failure or construction throws, so callers must check the
	 * result.
	 */
	protected static AdContainer create(Context context, AdResponse adData){
		
		try {
			AdContainer container = new AdContainer(context);
			
			if( container.init(adData)){
				return container;
			}else
				return null;
			
		} catch (Exception e) {
			AdUtils.logException(e);
			return null;
		}
		
	}
	
	/**
	 * A missing group or item list is only logged and still returns true, leaving adder null with
	 * nothing queued. Any element that yields no view ends the loop through the thrown exception,
	 * which frees everything built so far and returns false.
	 */
	private boolean init(AdResponse adData){
		
		boolean initResult = false;
		
		try {
		
			this.adData = adData;
			// Takes the ad width and height from DeviceInfo.
			this.screenWidth = DeviceInfo.getInstance().getAdWidth(getContext());
			this.screenHeight = DeviceInfo.getInstance().getAdHeight(getContext());
			
			AdElementGroup adGroup = this.adData.getAdDetail();
			if(adGroup == null){
				
				Log.e( "UMOBSDK", "创建广告view失败，缺少必要信信息" );
			}
			else  if (adGroup.getItems() != null) {
				
				this.adder = new AdViewAdder( this, this );
				ViewEntry viewEntry = null;
				
				for ( AdElement adElement : (ArrayList<AdElement>) this.adData.getAdDetail().getItems() ) {
					
					View view = null;
					boolean success = false;
					
					//判断广告资源类型
					String viewType = adElement.getViewType();
					ViewType viewTypeEnum = ViewType.fromKey(viewType);
					
					// Cases follow ViewType's declaration order through ordinal, so reordering
					// that enum changes which builder runs; the log texts give the mapping.
					switch ( viewTypeEnum.ordinal() ) {
						case 0:
							AdUtils.logVerbose(this, "Build IMAGE view.");
							view = this.createImageView( adGroup, adElement );
							this.views.add(view);
							break;
							
						case 1:
							AdUtils.logVerbose(this, "Build TEXTICON view.");
							view = this.createTextIconView( adGroup, adElement );
							break;
						case 2:
							AdUtils.logVerbose(this, "Build TEXT view.");
							view = this.createTextView( adGroup,adElement);
							break;
						case 3:
							AdUtils.logVerbose(this, "Build web view.");
							// The element supplies its own renderer; because of the cast it must
							// be an AdWebView, or init fails through its catch.
							view = adElement.getRenderer();
							this.webView = (AdWebView) view;
							break;
						default:
							AdUtils.logError(this, "资源类型错误，资源类型为:" + viewType);
							break;
					}
					
					if (view == null) {
						AdUtils.logError(this, String.format("创建view失败,viewType=%s, tagName=%s", viewType, adElement.getTagName())); 
						success = false;
					} else {
						// Every entry gets the same top-left, wrap-content placement; AdViewAdder
						// decides later whether the entries share a flipper.
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
						layoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
						layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
						layoutParams.setMargins( 0, 0, 0, 0 );
						
						viewEntry = new ViewEntry();
						viewEntry.view = view;
						viewEntry.layoutParams = layoutParams;
						this.adder.views.add( viewEntry );
						success = true;
					}
					
					// One failed element fails the whole container, so no partial ad is shown.
					if(!success)
						throw new Exception("创建广告播放列表失败");
				}
			} else {
				AdUtils.logError(this, "创建广告view失败");
			}
			initResult = true;
			
		} catch (Exception e) {
			
			AdUtils.logError(AdContainer.class.getSimpleName(), "广告容器实例构建失败,清除已经生成的广告内容");
			AdUtils.logException(e);
			this.clearResources();
		}
		
		return initResult;
	}
	
	/**
	 * Works like createTextView, but also decodes the element's image bytes into an icon that
	 * buildIconAd composes with the text; missing image bytes throw and yield null.
	 */
	private View createTextIconView( AdElementGroup group,AdElement element ) {
		
		View iconview = null;
		
		try{

			if(element.getTextContent()==null||element.getTextContent().length()<=0){
				AdUtils.logError(this, "广告文字内容为空！！");
				return iconview;
			}
			AdAnimations anim = new AdAnimations(getContext(), 0 );

			int w=DeviceInfo.getInstance().getScreenWidth(context);
			int h=DeviceInfo.getInstance().getScreenHeight(context);
			int backcolor=Color.parseColor(element.getBackgroundColor());
			int alpha=element.getTransparent();
			Bitmap BG=BitmapUtil.createColorBitmap(w,h , backcolor );
			this.bitmaps.add( BG );
			byte[] bytes = element.getImageData();
			
			Bitmap icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			Bitmap bmp = null;
			bmp = AdImageBuilder.buildIconAd( BG , icon, element.getTextContent() , Color.parseColor(element.getForegroundColor()),getContext());
			byte[] markData=group.getWatermarkBytes();
			if(markData!=null){
				Bitmap markbitm=BitmapFactory.decodeByteArray(markData, 0, markData.length);
				AdImageBuilder.drawWatermarkBitmap(bmp, DeviceInfo.getInstance().getAdWidth(context),DeviceInfo.getInstance().getAdHeight(context), markbitm);
			}else{
				AdImageBuilder.drawWatermark( bmp, DeviceInfo.getInstance().getAdWidth(context),DeviceInfo.getInstance().getAdHeight(context),context);
			}
			// The decoded icon is tracked as well, since it is a separate bitmap from the composed
			// one.
			bitmaps.add( icon );
			this.bitmaps.add( bmp );

			anim.setScaleType(ImageView.ScaleType.FIT_XY);
			anim.setImage(bmp, bytes);
			iconview = anim.getView();
			
		} catch ( Exception e ) {
			AdUtils.logError(this, "编码图标图片失败!");
			AdUtils.logException(e);

		}
		
		return iconview;
	}
	
	/**
	 * The animation type comes from the element. Returns null when scaling yields null or
	 * decoding throws.
	 */
	private View createImageView( AdElementGroup group, AdElement element ) {
		
		View imgView = null;

		int animationType = element.getAnimationType();

		AdAnimations anim = new AdAnimations(getContext(),animationType );
		
		try {
			// decodeByteArray returns null for undecodable data, and that null is passed on to
			// scaleToScreen.
			byte[] bgData = element.getImageData();
			Bitmap decoded = BitmapFactory.decodeByteArray(bgData, 0, bgData.length);
			Bitmap scaled = AdImageBuilder.scaleToScreen( decoded , getContext() );
			if ( scaled == null ) {
				AdUtils.logError(this,"解码图片失败!");
			} else {
				byte[] markData=group.getWatermarkBytes();
				if(markData!=null){
					Bitmap markbitm=BitmapFactory.decodeByteArray(markData, 0, markData.length);
					AdImageBuilder.drawWatermarkBitmap(scaled, DeviceInfo.getInstance().getAdWidth(context),DeviceInfo.getInstance().getAdHeight(context), markbitm);
				}else{
					AdImageBuilder.drawWatermark( scaled, DeviceInfo.getInstance().getAdWidth(context),DeviceInfo.getInstance().getAdHeight(context),context);
				}
				// Only the scaled bitmap is tracked for recycling.
				bitmaps.add( scaled );
				anim.setScaleType(ImageView.ScaleType.FIT_XY);
				anim.setImage(scaled, bgData);
				imgView = anim.getView();
			}
			
		} catch (Exception e) {
			AdUtils.logException(e);

		}

		return imgView;
	}
	
	protected final AdResponse getAdData(){
		return this.adData;
	}

	protected final AdViewAdder getAdder(){
		return this.adder;
	}
	
	protected final AdWebView getWebView(){
		return this.webView;
	}
	
	protected final int getScreenWidth(){
		return this.screenWidth;
	}
	
	protected final int getScreenHeight(){
		return this.screenHeight;
	}
	
	/**
	 * Detaches all children and recycles every tracked bitmap. It releases each RecyclableView or
	 * clears each ImageView's bitmap, then sets both lists to null. A second call only removes
	 * views again, but the create methods must not run afterwards because they add to the now-null
	 * bitmaps list.
	 */
	public final void clearResources() {
		
		AdUtils.logVerbose(this, "clear resources.");
		removeAllViews();

		if (this.bitmaps != null) {
			for(Bitmap bm:this.bitmaps){
				if(bm!=null){bm.recycle();}
			}
			this.bitmaps.clear();
			this.bitmaps = null;
		}
		if (this.views != null) {
			
			for (View view : this.views) {
				
				if (view != null) {
					// RecyclableView is checked first, so a view of both kinds is released rather
					// than just cleared.
					if (view instanceof RecyclableView) {
						((RecyclableView) view).release();
						
					}else if( view instanceof ImageView ){
						
						((ImageView) view).setImageBitmap(null);
					}
				}
			}
			this.views.clear();
			this.views = null;
		}
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		
		// While the container is pressed or focused, drawing is clipped three pixels in from each
		// edge.
		if(this.isPressed()||this.isFocused()){
			canvas.clipRect(3,3, this.getWidth()-3,this.getHeight()-3);
		}
		super.onDraw(canvas);
	}
}
