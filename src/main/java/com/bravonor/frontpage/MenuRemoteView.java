/*
 * Builds a full-screen remote panel with four parts: a row that picks between two target boxes and
 * links to the old-school remote, a body holding a scrolling grid of service tiles, a hidden
 * navigation strip with Back, Home and a D-pad, and a small dot. Every click is forwarded to the
 * MenuHost owner, which also supplies the tiles, the trust state, dp conversion and a shared list
 * of control views. services() rebuilds the body from owner.serviceTiles(), two tiles per row, and
 * uses logoFor and colorsFor to pick each tile's art and colors. state() and showState() show a
 * status line when a grant is in use but there are no tiles. The nav strip is shown by expandNav
 * and hidden by collapseNav or by a main-thread timer that any touch in the strip restarts.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravonor.remote.RemoteController;

import java.util.List;
import java.util.Locale;

/**
 * Vertical black column holding, from top to bottom, the target row, the weighted body, the nav
 * strip and the dot row; once insets arrive, the insets listener replaces the padding set here.
 */
final class MenuRemoteView extends LinearLayout {
    final Context ctx; final MenuHost owner; final FrameLayout body;
    LinearLayout navExpanded; View navDot;
    /**
     * Bound to the main looper, so the delayed retract runs on the UI thread, where view
     * visibility may be changed.
     */
    final Handler navHandler = new Handler(Looper.getMainLooper());
    /**
     * Held in one field so that removeCallbacks in collapseNav and resetNavTimer cancels the same
     * Runnable instance that postDelayed queued; a fresh method reference on each call would not
     * match it.
     */
    final Runnable navRetract = this::collapseNav;
    static final long NAV_RETRACT_MS = 2500;
    /**
     * Border color of tiles without focus; mark swaps it for white while a tile is focused or
     * marked.
     */
    static final int GOLD = 0xFFC9A227; // tile border color

    MenuRemoteView(Context ctx, MenuHost owner){
      super(ctx); this.ctx=ctx; this.owner=owner;
      setOrientation(VERTICAL); setBackgroundColor(0xFF000000);
      setPadding(dp(10),dp(4),dp(10),dp(5));

      // Keep controls clear of system bars and display cutouts.
      setOnApplyWindowInsetsListener((v,i)->{
        Insets s=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());
        // Adds the constructor's base padding on top of the insets, so content keeps its 10/4/10/5
        // dp margins inside the safe area; returning i passes the insets on unchanged.
        v.setPadding(s.left+dp(10),s.top+dp(4),s.right+dp(10),s.bottom+dp(5)); return i;});

      LinearLayout top=row();
      // Only one of the two target buttons is marked selected. For example, selectedBox "v6-cabin"
      // makes cabinSelected true, so Home gets false and Cabin gets true; any other value, null
      // included, selects Home.
      boolean cabinSelected = "v6-cabin".equals(owner.trust().selectedBox());
      for(String b:new String[]{"v6-home","v6-cabin"}){
        boolean home="v6-home".equals(b);
        // The click passes the box id to owner.selectTarget; nothing in this class restyles the
        // buttons after a click.
        TextView t=action(home?"Home":"Cabin",13,()->owner.selectTarget(b));
        t.setSelected(home != cabinSelected);
        t.setBackground(shape(t.isSelected()?0xFFDAE7EC:0xFF10151B, t.isSelected()?0xFFDAE7EC:0xFF10151B,18));
        t.setTextColor(t.isSelected()?0xFF18202A:0xFFCCDAE4);
        top.addView(t,new LayoutParams(dp(54),dp(28)));}
      // Zero-width spacer with weight 1 takes all leftover width, which pushes the old-school link
      // to the right edge.
      top.addView(new View(ctx),new LayoutParams(0,1,1f));
      TextView old=action("Old school remote ›",13,owner::openOldSchool); old.setTag("old-school-remote"); top.addView(old);
      addView(top,new LayoutParams(-1,dp(38)));

      // Service tiles are placed in the body.
      body=new FrameLayout(ctx); addView(body,new LayoutParams(-1,0,1));

      // Nav remote: hidden by default; retracts automatically after a period without touches.
      navExpanded=row(); navExpanded.setTag("remote-nav-expanded");
      navExpanded.setGravity(Gravity.CENTER);
      navExpanded.setBackground(shape(0xFF161E28,0xFF111820,15));
      // Starts GONE so it takes no space until expandNav; the weighted body fills the freed 104
      // dp.
      navExpanded.setVisibility(GONE);

      // Back and Home flank the D-pad.
      TextView mk=control("←  Back","back");mk.setTextSize(17);
      // Width 0 with weight 1, so Back and Home share equally whatever width the fixed 144 dp
      // D-pad leaves.
      navExpanded.addView(mk,new LayoutParams(0,-1,1f));
      FrameLayout dpad=new FrameLayout(ctx); dpad.setBackground(shape(0xFF25303C,0xFF1C252E,24));
      // position turns dp sizes into FrameLayout params, so gravity alone places each arrow on an
      // edge of the D-pad and OK in its center.
      TextView up=key("⌃","up");up.setTextSize(16);dpad.addView(up,position(60,28,Gravity.TOP|Gravity.CENTER_HORIZONTAL));
      TextView down=key("⌄","down");down.setTextSize(16);dpad.addView(down,position(60,28,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL));
      TextView left=key("‹","left");left.setTextSize(16);dpad.addView(left,position(40,48,Gravity.LEFT|Gravity.CENTER_VERTICAL));
      TextView right=key("›","right");right.setTextSize(16);dpad.addView(right,position(40,48,Gravity.RIGHT|Gravity.CENTER_VERTICAL));
      TextView center=key("OK","center");center.setTextSize(16);center.setTextColor(0xFF15212B);center.setBackground(shape(0xFFE0E9ED,0xFFD2E3E8,10));
      dpad.addView(center,position(44,44,Gravity.CENTER));
      navExpanded.addView(dpad,new LayoutParams(dp(144),dp(96)));
      TextView home=control("⌂  Home","home");home.setTextSize(17);
      navExpanded.addView(home,new LayoutParams(0,-1,1f));
      // Must run after every child is added, because armNavTouch walks the child tree at the
      // moment it is called.
      armNavTouch(navExpanded);
      addView(navExpanded,new LayoutParams(-1,dp(104)));

      LinearLayout dotRow=row(); dotRow.setGravity(Gravity.CENTER);
      TextView dot=new TextView(ctx); dot.setTag("remote-nav-dot");
      GradientDrawable dotShape=new GradientDrawable(); dotShape.setShape(GradientDrawable.OVAL); dotShape.setColor(0xFFDAE7EC); dotShape.setStroke(dp(1),0x304B6479); dot.setBackground(dotShape);
      // The dot collapses the strip, which cancels any pending retract, before handing off to the
      // old-school remote.
      dot.setFocusable(true); dot.setContentDescription("Remote controls"); dot.setContentDescription("Old school remote"); dot.setOnClickListener(v->{collapseNav();owner.openOldSchool();}); navDot=dot; dotRow.addView(dot,new LayoutParams(dp(16),dp(16))); addView(dotRow,new LayoutParams(-1,dp(24)));
    }

    /**
     * Shows the strip and starts the 2500 ms countdown to collapseNav.
     */
    void expandNav(){navExpanded.setVisibility(VISIBLE);resetNavTimer();}
    void collapseNav(){navExpanded.setVisibility(GONE);navHandler.removeCallbacks(navRetract);}
    /**
     * Removing before posting keeps at most one retract pending, so each touch moves the deadline
     * to 2.5 s after the latest touch instead of stacking callbacks.
     */
    void resetNavTimer(){navHandler.removeCallbacks(navRetract);navHandler.postDelayed(navRetract,NAV_RETRACT_MS);}
    /**
     * True only while the strip is VISIBLE; INVISIBLE and GONE both count as collapsed.
     */
    boolean navIsExpanded(){return navExpanded!=null&&navExpanded.getVisibility()==VISIBLE;}
    /** Any touch inside the expanded nav strip resets the auto-retract timer. */
    void armNavTouch(View v){
      // Returning false leaves the event unconsumed, so each button's click listener still fires;
      // this replaces any touch listener the view already had.
      v.setOnTouchListener((view,e)->{resetNavTimer();return false;});
      // Recurses into nested groups because a touch on a clickable key is consumed by that
      // innermost view, so the parent's listener alone would not reset the timer.
      if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++)armNavTouch(g.getChildAt(i));}
    }

    int dp(float v){return owner.dp(v);}

    /**
     * Builds a Back or Home button: its click sends key to owner.menuKey, its tag is "remote-"
     * plus key, and it is added to owner.controlViews().
     */
    TextView control(String label,String key){TextView b=action(label,13,()->owner.menuKey(key));b.setTag("remote-"+key);owner.controlViews().add(b);return b;}
    /**
     * key builds a D-pad button the same way as control, but with base text size 14, tag prefix
     * "remote-key-" and a content description of the key name, which reads "OK" for center.
     */
    FrameLayout.LayoutParams position(int w,int h,int g){return new FrameLayout.LayoutParams(dp(w),dp(h),g);}    TextView key(String label,String key){final TextView b=action(label,14,()->owner.menuKey(key));b.setContentDescription(key.equals("center")?"OK":key);b.setTag("remote-key-"+key);owner.controlViews().add(b);return b;}
    LinearLayout row(){LinearLayout r=new LinearLayout(ctx);r.setGravity(Gravity.CENTER_VERTICAL);return r;}
    /**
     * Base for every button here: centered, focusable text whose click runs the given action.
     */
    TextView action(String label,int size,Runnable act){TextView b=new TextView(ctx);b.setGravity(Gravity.CENTER);b.setTextColor(0xFFE0E9EF);b.setText(label);b.setTextSize(size);b.setFocusable(true);b.setOnClickListener(v->act.run());return b;}
    void armFocusBorder(FrameLayout tile){tile.setOnFocusChangeListener((v,f)->mark(v,f)); }
    /**
     * The border only changes when the background is a GradientDrawable, as tileShape makes; any
     * view still gets its selected state. A marked or focused view gets a white 3 dp stroke, and
     * any other gets gold.
     */
    void mark(View v,boolean on){Drawable bg=v.getBackground(); if(bg instanceof GradientDrawable) ((GradientDrawable)bg).setStroke(dp(3),on?0xFFFFFFFF:GOLD); v.setSelected(on);}
    String selectedService;
    /**
     * Records the key so services() can mark this tile again after a rebuild. It then climbs from
     * the card to its row and from the row to the list, clears every other selected tile in every
     * row, and marks this card. A card not yet attached has no grandparent and is simply marked.
     */
    void selectService(View card,String key){selectedService=key;ViewParent parent=card.getParent()==null?null:card.getParent().getParent();if(parent instanceof ViewGroup){ViewGroup list=(ViewGroup)parent;for(int i=0;i<list.getChildCount();i++){View child=list.getChildAt(i);if(!(child instanceof ViewGroup))continue;for(int j=0;j<((ViewGroup)child).getChildCount();j++){View peer=((ViewGroup)child).getChildAt(j);if(peer!=card&&peer.isSelected())mark(peer,false);}}}mark(card,true);}
    /**
     * Diagonal gradient from the top color at the top-left to the bottom color at the
     * bottom-right, with a faint 1 dp outline.
     */
    GradientDrawable shape(int top,int bot,int radius){GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{top,bot});g.setCornerRadius(dp(radius));g.setStroke(dp(1),0x304B6479);return g;}
    /**
     * Same gradient, but the outline is replaced by the 3 dp gold border that mark toggles.
     */
    GradientDrawable tileShape(int top,int bot,int radius){GradientDrawable g=shape(top,bot,radius);g.setStroke(dp(3),GOLD);return g;}

    /**
     * IDS, NAMES, TOP and BOTTOM are parallel arrays read at the same index: colorsFor finds a key
     * in IDS and returns TOP and BOTTOM at that index, and the setup tile uses index 8.
     */
    static final String[] IDS=new String[]{"platform:paramount","platform:hulu","platform:netflix","platform:max","platform:disney","platform:apple","Comcast","Sports","library:tv","library:movie"},
      NAMES=new String[]{"Paramount+","Hulu","Netflix","Max","Disney+","Apple TV","Comcast","Sports","TV Shows","Movies"};
    static final int[] LOGOS=new int[]{R.drawable.platform_paramount,R.drawable.platform_hulu,R.drawable.platform_netflix,R.drawable.platform_max,R.drawable.platform_disney,R.drawable.platform_apple,R.drawable.platform_comcast,0,0,0};
    static final int[] TOP=new int[]{0xFF1674F4,0xFF64F39B,0xFF280F17,0xFF183CFA,0xFF166F82,0xFF454850,0xFFFFFFFF,0xFF14544E,0xFF374E70,0xFF563D5B},
      BOTTOM=new int[]{0xFF0D2B82,0xFF13BD6C,0xFF130E13,0xFF071988,0xFF101E35,0xFF17171D,0xFFE8E8E8,0xFF123030,0xFF1A2A41,0xFF332439};
    /**
     * Returns 0 for no logo, which makes services() fall through to the family or text tiles.
     * Comcast and Sports match on the whole key. Keys starting with "platform:" lose those 9
     * characters ("platform:hulu" becomes "hulu"); known names map to bundled drawables, and any
     * other name is passed to RemoteTileArt.drawableFor.
     */
    static int logoFor(String k){
      if("Comcast".equals(k)) return R.drawable.platform_comcast;
      if("Sports".equals(k)) return R.drawable.sports_tile_varsity;
      if(k!=null&&k.startsWith("platform:"))switch(k.substring(9)){case "netflix":return R.drawable.platform_netflix;case "disney":return R.drawable.platform_disney;case "hulu":return R.drawable.platform_hulu;case "paramount":return R.drawable.platform_paramount;case "max":return R.drawable.platform_max;case "apple":return R.drawable.platform_apple;case "prime":return R.drawable.platform_prime;case "peacock":return R.drawable.platform_peacock;case "youtube":return R.drawable.platform_youtube;case "youtube_tv":return R.drawable.platform_youtube_tv;case "spotify":return R.drawable.platform_spotify;}
      return k!=null&&k.startsWith("platform:")?RemoteTileArt.drawableFor(k.substring(9)):0; }
    // Unknown keys fall back to a palette picked by the key's hash.
    static int[] colorsFor(String k){for(int i=0;i<IDS.length;i++)if(IDS[i].equals(k))return new int[]{TOP[i],BOTTOM[i]};switch(k==null?"":k){case "platform:spotify":return new int[]{0xFF14532D,0xFF071A10};case "platform:youtube":return new int[]{0xFF7A1212,0xFF2A0505};case "platform:peacock":return new int[]{0xFF23272E,0xFF05070A};case "platform:prime":return new int[]{0xFF146C94,0xFF0A2F42};case "platform:freevee":return new int[]{0xFF5C4A0D,0xFF262005};case "platform:youtube_tv":return new int[]{0xFF4A4F55,0xFF17191D};case "platform:directv":return new int[]{0xFF0F4D8F,0xFF07263F};case "platform:fubo":return new int[]{0xFF0E5C46,0xFF06231B};case "platform:roku":return new int[]{0xFF4B2A6E,0xFF1D0F2E};case "platform:discoveryplus":return new int[]{0xFF0D4A5C,0xFF051E26};case "platform:betplus":return new int[]{0xFF5C1A3A,0xFF26081A};case "platform:plex":return new int[]{0xFF6E5510,0xFF2E2305};case "platform:cw":return new int[]{0xFF14532D,0xFF0A2415};case "platform:fawesome":return new int[]{0xFF7A4A12,0xFF2E1C05};case "platform:starz":return new int[]{0xFF3D2B52,0xFF170F24};case "family:alex":return new int[]{0xFF0D3B2C,0xFF1F7050};case "family:jamie":return new int[]{0xFF4C34C2,0xFF8A5CF0};case "family:robin":return new int[]{0xFF93355A,0xFFCF6483};}
      // Math.floorMod keeps the index in 0..5 even for negative hashes: a hash of -7 gives 5,
      // where -7 % 6 would give -1. A null key hashes as 0 and gets the first pair, and a given
      // key always gets the same pair.
      final int[][]F={{0xFF374E70,0xFF1A2A41},{0xFF14544E,0xFF123030},{0xFF563D5B,0xFF332439},{0xFF333E50,0xFF192432},{0xFF4A3B14,0xFF241C05},{0xFF173F35,0xFF0A201B}};int h=k==null?0:k.hashCode();return F[Math.floorMod(h,F.length)];}

    void services(){
      // Clearing the body also detaches any earlier status line; the list sits inside a ScrollView
      // so rows beyond the screen can scroll.
      body.removeAllViews(); ScrollView scroll=new ScrollView(ctx); scroll.setTag("remote-tiles"); body.addView(scroll,new FrameLayout.LayoutParams(-1,-1)); LinearLayout list=new LinearLayout(ctx);list.setOrientation(VERTICAL);scroll.addView(list,new FrameLayout.LayoutParams(-1,-2));List<RemoteController.Tile> live=owner.serviceTiles();
      // With no tiles and either no trust object or no grant in use, this shows one full-width
      // setup tile that calls openService(null), then returns before showState and the grid run.
      // Otherwise showState runs, and it adds a status line only when the tile list is empty.
      if(live.isEmpty()&&(owner.trust()==null||owner.trust().grantInUse()==null)){LinearLayout r=row();list.addView(r,new LayoutParams(-1,dp(104)));FrameLayout t=new FrameLayout(ctx);t.setBackground(tileShape(TOP[8],BOTTOM[8],13));TextView s=new TextView(ctx);s.setGravity(Gravity.CENTER);s.setTextColor(0xFFFFFFFF);s.setText("Set up the TV remote");s.setTextSize(20);t.addView(s,new FrameLayout.LayoutParams(-1,-1));t.setContentDescription("Set up the TV remote");t.setFocusable(true);t.setTag("remote-tile:setup");armFocusBorder(t);t.setOnClickListener(v->{v.requestFocus();owner.openService(null);});LayoutParams rp=new LayoutParams(0,-1,1f);rp.setMargins(0,dp(4),0,dp(4));r.addView(t,rp);return;}showState();
      // Tiles fill rows of two in list order. With an odd count, such as 5, the third row holds
      // tile 4 plus an empty weighted spacer, so that tile stays half width. The art is chosen in
      // this order: a logo, then a family key with a person drawable, then a family key showing
      // the label's first letter (or "?" for an empty label), and otherwise a text label, where
      // the two library keys get fixed glyph captions.
      for(int i=0;i<live.size();i+=2){LinearLayout r=row();list.addView(r,new LayoutParams(-1,dp(104)));for(int x=0;x<2;x++){final int idx=i+x;if(idx>=live.size()){r.addView(new View(ctx),new LayoutParams(0,-1,1f));continue;}RemoteController.Tile t=live.get(idx);int[] cs=colorsFor(t.q);FrameLayout card=new FrameLayout(ctx);card.setBackground(tileShape(cs[0],cs[1],13));int logo=logoFor(t.q);if(logo!=0){ImageView iv=new ImageView(ctx);iv.setScaleType(ImageView.ScaleType.FIT_CENTER);iv.setImageResource(logo);iv.setPadding(dp(18),dp(11),dp(18),dp(11));if("Sports".equals(t.q)){card.setBackground(tileShape(0xFF000000,0xFF000000,13));iv.setTag("sports-face");iv.setPadding(dp(8),dp(6),dp(8),dp(24));}card.addView(iv,new FrameLayout.LayoutParams(-1,-1));TextView lab=new TextView(ctx);lab.setGravity(Gravity.CENTER);lab.setTextColor(0xFFE0E9EF);lab.setText(t.label);lab.setTextSize(13);lab.setShadowLayer(2,0,1,0xFF000000);card.addView(lab,new FrameLayout.LayoutParams(-1,dp(22),Gravity.BOTTOM));}else if(t.q.startsWith("family:")&&RemoteTileArt.personDrawable(t.q)!=0){card.setBackground(tileShape(0xFF000000,0xFF000000,13));card.addView(RemoteTileArt.headFit(ctx,t.q,dp(96)),RemoteTileArt.headParams(t.q,dp(96)));TextView lab=new TextView(ctx);lab.setGravity(Gravity.CENTER);lab.setTextColor(0xFFE0E9EF);lab.setText(t.label);lab.setTextSize(13);lab.setShadowLayer(2,0,1,0xFF000000);card.addView(lab,new FrameLayout.LayoutParams(-1,dp(22),Gravity.BOTTOM));}else if(t.q.startsWith("family:")){TextView initial=new TextView(ctx);initial.setGravity(Gravity.CENTER);initial.setTextColor(0xFFFFFFFF);initial.setText(t.label.isEmpty()?"?":t.label.substring(0,1).toUpperCase(Locale.ROOT));initial.setTextSize(34);initial.setTypeface(Typeface.DEFAULT,Typeface.BOLD);card.addView(initial,new FrameLayout.LayoutParams(-1,-1));TextView lab=new TextView(ctx);lab.setGravity(Gravity.CENTER);lab.setTextColor(0xFFE0E9EF);lab.setText(t.label);lab.setTextSize(13);card.addView(lab,new FrameLayout.LayoutParams(-1,dp(22),Gravity.BOTTOM));}else{TextView lab=new TextView(ctx);lab.setGravity(Gravity.CENTER);lab.setTextColor(0xFFFFFFFF);lab.setText("library:tv".equals(t.q)?"▱\nTV Shows":"library:movie".equals(t.q)?"▧\nMovies":t.label);lab.setTextSize("channel_folder".equals(t.a)?26:20);if("Sports".equals(t.label))lab.setTypeface(Typeface.DEFAULT,Typeface.BOLD_ITALIC);card.addView(lab,new FrameLayout.LayoutParams(-1,-1));}
      // The margins put 4 dp on the inner side of each tile, which makes an 8 dp gutter, and the
      // tag joins t.a and t.q. A tile whose q equals selectedService is marked again on rebuild. A
      // click records the selection, takes focus and opens the service.
      card.setContentDescription(t.label);card.setFocusable(true);card.setTag("remote-tile:"+t.a+":"+t.q);armFocusBorder(card);if(t.q.equals(selectedService))mark(card,true);card.setOnClickListener(v->{selectService(v,t.q);v.requestFocus();owner.openService(t);});LayoutParams lp=new LayoutParams(0,-1,1f);lp.setMargins(x==1?dp(4):0,dp(4),x==0?dp(4):0,dp(4));r.addView(card,lp); }}}
    /**
     * stateSet records whether state() was ever called; until it is, no status line is shown.
     */
    String stateText; boolean stateSet; TextView stateView;
    /**
     * Stores the text and redraws the status line at once.
     */
    void state(String s){stateText=s;stateSet=true;showState();}
    /**
     * Removes the previous status line first, so repeated calls leave at most one in the body.
     */
    void showState(){if(stateView!=null){ViewParent p=stateView.getParent();if(p instanceof ViewGroup)((ViewGroup)p).removeView(stateView);stateView=null;}
      // The line appears only when a grant is in use, the tile list is empty and the text is
      // non-empty; a null or empty text just clears it.
      if(owner.trust()==null||owner.trust().grantInUse()==null||!owner.serviceTiles().isEmpty())return;String text=stateSet?stateText:null;if(text==null||text.isEmpty())return;TextView s=new TextView(ctx);s.setTag("remote-state-line");s.setGravity(Gravity.CENTER);s.setTextColor(0xFFE0E9EF);s.setTextSize(16);s.setPadding(dp(16),dp(16),dp(16),dp(16));s.setText(text);stateView=s;body.addView(s,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER));}
  }
