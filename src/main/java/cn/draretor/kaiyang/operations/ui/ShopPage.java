/*
 * Builds a scrollable shop ranking screen from a JSON payload. The constructor copies the "shops"
 * array into a list, counts each shop's status for a gradient summary banner, and adds a sort
 * spinner above an empty card container. Choosing a spinner entry re-sorts the shared shops list
 * in place, and render then rebuilds the container with one card per shop and a count footer. Each
 * card shows status, sales, orders, purchase cost, profit and share of total sales. Tapping a card
 * passes that shop's JSONObject to the Listener. Banner counts and card badges both come from
 * state, so they always agree.
 */
package cn.draretor.kaiyang.operations.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopPage extends ScrollView {
    private final Context context;
    private final Listener listener;
    /**
     * Filled once in the constructor and then reordered in place by each sort; render reads it in
     * its current order, so a card's rank number reflects the most recently chosen sort key.
     */
    private final List<JSONObject> shops = new ArrayList<>();
    /**
     * Owned by render, which clears it on every pass, so views added here from elsewhere would be
     * wiped on the next sort.
     */
    private final LinearLayout list;

    /**
     * Invoked from the card's click listener with the same JSONObject instance that is held in
     * shops.
     */
    public interface Listener { void open(JSONObject shop); }
    public ShopPage(Context context, JSONObject data, Listener listener) {
        super(context); this.context=context; this.listener=listener; setFillViewport(true); setBackgroundColor(UiKit.BG);
        LinearLayout page=UiKit.column(context); page.setPadding(UiKit.dp(context,14),UiKit.dp(context,8),UiKit.dp(context,14),UiKit.dp(context,24));
        addView(page,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // optJSONArray yields null when the key is missing or is not an array; the p!=null check
        // in the loop condition then leaves shops empty, and render shows the empty-state card.
        JSONArray p=data.optJSONArray("shops"); for(int i=0;p!=null&&i<p.length();i++) shops.add(p.optJSONObject(i));
        // Every shop lands in exactly one bucket: anything state does not label abnormal or watch
        // counts as normal, so the three counts always add up to shops.size().
        int normal=0, watch=0, abnormal=0; for(JSONObject shop:shops){String s=state(shop); if("异常".equals(s)) abnormal++; else if("关注".equals(s)) watch++; else normal++;}
        LinearLayout summary=UiKit.column(context); summary.setPadding(UiKit.dp(context,16),UiKit.dp(context,15),UiKit.dp(context,16),UiKit.dp(context,15));
        summary.setBackground(UiKit.gradient(context,UiKit.BLUE_DARK,Color.rgb(57,137,255),18)); LinearLayout head=UiKit.row(context); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(UiKit.text(context,"店铺经营概览",16,Color.WHITE,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); ImageView shopIcon=UiKit.icon(context,android.R.drawable.ic_menu_myplaces,Color.WHITE); shopIcon.setAlpha(.85f); head.addView(shopIcon,new LinearLayout.LayoutParams(UiKit.dp(context,38),UiKit.dp(context,38))); summary.addView(head,UiKit.full());
        LinearLayout counts=UiKit.row(context); counts.setPadding(0,UiKit.dp(context,18),0,0);
        summary(counts,"店铺总数",String.valueOf(shops.size()),Color.WHITE); summary(counts,"正常经营",String.valueOf(normal),Color.rgb(187,247,208)); summary(counts,"关注店铺",String.valueOf(watch),Color.rgb(254,215,170)); summary(counts,"异常店铺",String.valueOf(abnormal),Color.rgb(254,202,202)); summary.addView(counts,UiKit.full()); page.addView(summary,UiKit.full());
        // Spinner positions 0, 1 and 2 map to sales_amount, profit and order_count in
        // sortAndRender's comparator, so the order of these three labels must stay in step with
        // that mapping.
        LinearLayout rank=UiKit.row(context); rank.setGravity(Gravity.CENTER_VERTICAL); rank.addView(UiKit.text(context,"店铺排行榜",17,UiKit.TEXT,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); Spinner sort=new Spinner(context); sort.setAdapter(new ArrayAdapter<>(context,android.R.layout.simple_spinner_dropdown_item,new String[]{"按销售额排序","按利润排序","按订单排序"})); sort.setBackground(UiKit.round(context,Color.WHITE,14,UiKit.LINE)); rank.addView(sort,new LinearLayout.LayoutParams(UiKit.dp(context,132),UiKit.dp(context,40))); page.addView(rank,UiKit.top(context,17));
        list=UiKit.column(context); page.addView(list,UiKit.full());
        // The listener is attached, and sortAndRender(0) called, only after list exists, because
        // render writes into list. The explicit call draws the initial sales ranking. Spinner may
        // also report its initial selection, which re-sorts with the same mode and produces the
        // same order.
        sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> parent,View view,final int mode,long id){sortAndRender(mode);}@Override public void onNothingSelected(AdapterView<?> parent){}}); sortAndRender(0);
    }
    // Sorts descending by the key matching the selected spinner position.
    private void sortAndRender(final int mode){Collections.sort(shops,new Comparator<JSONObject>(){public int compare(JSONObject a,JSONObject b){String key=mode==1?"profit":(mode==2?"order_count":"sales_amount");return Double.compare(UiKit.num(b,key),UiKit.num(a,key));}}); render();}
    /**
     * An empty list gets a single placeholder card and returns before summing. Otherwise
     * totalSales is summed once over all shops and passed to every card, so each share is measured
     * against the same total; sales of 300 and 700 give 30.0% and 70.0%.
     */
    private void render(){list.removeAllViews(); if(shops.isEmpty()){LinearLayout card=UiKit.card(context); card.addView(UiKit.text(context,"当前周期暂无店铺数据",16,UiKit.TEXT,true),UiKit.full()); card.addView(UiKit.text(context,"切换时间范围后可查看其他店铺表现。",13,UiKit.MUTED,false),UiKit.top(context,7)); list.addView(card,UiKit.top(context,8)); return;} double totalSales=0; for(JSONObject shop:shops) totalSales+=UiKit.num(shop,"sales_amount"); for(int i=0;i<shops.size();i++) list.addView(shopCard(shops.get(i),i,totalSales),UiKit.top(context,9)); TextView footer=UiKit.text(context,"共 "+shops.size()+" 家店铺",12,UiKit.MUTED,false); footer.setGravity(Gravity.CENTER); list.addView(footer,UiKit.top(context,15));}
    /**
     * The badge color follows the state label: abnormal is red, watch is orange, anything else is
     * green. index is the zero-based position after sorting.
     */
    private View shopCard(final JSONObject shop,int index,double totalSales){String state=state(shop); int color="异常".equals(state)?UiKit.RED:("关注".equals(state)?UiKit.ORANGE:UiKit.GREEN); LinearLayout card=UiKit.card(context); card.setPadding(UiKit.dp(context,13),UiKit.dp(context,12),UiKit.dp(context,13),UiKit.dp(context,12));
        LinearLayout head=UiKit.row(context); head.setGravity(Gravity.CENTER_VERTICAL);
        // Indexes 0, 1 and 2 get distinct filled backgrounds with white numbers and a border
        // matching the fill. Every later rank gets a near-white fill, a line-colored border and
        // muted text.
        TextView rank=UiKit.text(context,String.valueOf(index+1),12,index<3?Color.WHITE:UiKit.MUTED,true); rank.setGravity(Gravity.CENTER); int rankColor=index==0?Color.rgb(245,158,11):(index==1?Color.rgb(148,163,184):(index==2?Color.rgb(194,65,12):Color.rgb(248,250,252))); rank.setBackground(UiKit.round(context,rankColor,15,index<3?rankColor:UiKit.LINE)); head.addView(rank,new LinearLayout.LayoutParams(UiKit.dp(context,28),UiKit.dp(context,28))); ImageView avatar=UiKit.icon(context,android.R.drawable.ic_menu_myplaces,UiKit.BLUE); avatar.setPadding(UiKit.dp(context,9),UiKit.dp(context,9),UiKit.dp(context,9),UiKit.dp(context,9)); avatar.setBackground(UiKit.round(context,Color.rgb(239,246,255),22,Color.rgb(219,234,254))); LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(UiKit.dp(context,44),UiKit.dp(context,44)); ap.leftMargin=UiKit.dp(context,9); head.addView(avatar,ap);
        // A missing shop_name falls back to a default label. The owner line is added only when
        // operator_name is non-empty, so cards without an operator are one line shorter.
        LinearLayout info=UiKit.column(context); TextView name=UiKit.text(context,UiKit.str(shop,"shop_name","未命名店铺"),15,UiKit.TEXT,true); name.setSingleLine(true); info.addView(name,UiKit.full()); String owner=UiKit.str(shop,"operator_name",""); if(!owner.isEmpty()) info.addView(UiKit.text(context,"负责人："+owner,11,UiKit.MUTED,false),UiKit.top(context,4)); LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); ip.leftMargin=UiKit.dp(context,10); head.addView(info,ip); head.addView(UiKit.badge(context,state,color),new LinearLayout.LayoutParams(WRAP_CONTENT,UiKit.dp(context,26))); card.addView(head,UiKit.full());
        LinearLayout amountRow=UiKit.row(context); amountRow.setGravity(Gravity.BOTTOM); LinearLayout amount=UiKit.column(context); amount.addView(UiKit.text(context,"销售额",10,UiKit.MUTED,false),UiKit.full()); amount.addView(UiKit.text(context,UiKit.money(UiKit.num(shop,"sales_amount")),22,UiKit.BLUE,true),UiKit.top(context,4)); amountRow.addView(amount,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); amountRow.addView(UiKit.text(context,"查看详情  ›",12,UiKit.BLUE,true),new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT)); card.addView(amountRow,UiKit.top(context,12));
        // order_count is truncated to int for display, so 12.9 shows as 12. Profit turns red only
        // when it is negative; a profit of zero stays green.
        LinearLayout metrics=UiKit.row(context); metrics.setPadding(0,UiKit.dp(context,11),0,0); metric(metrics,"订单",(int)UiKit.num(shop,"order_count")+" 单",UiKit.TEXT); metric(metrics,"采购",UiKit.money(UiKit.num(shop,"purchase_cost")),UiKit.ORANGE); metric(metrics,"已核算利润",UiKit.money(UiKit.num(shop,"profit")),UiKit.num(shop,"profit")>=0?UiKit.GREEN:UiKit.RED); card.addView(metrics,UiKit.full());
        // pct is forced to 0 when totalSales is not positive, which avoids dividing by zero. The
        // bar's max of 1000 keeps one decimal of the percentage: 37.46% becomes round(374.6)=375.
        // The min cap keeps a share above 100% inside the bar; that can happen when other shops
        // report negative sales.
        double pct=totalSales>0?UiKit.num(shop,"sales_amount")/totalSales*100:0; LinearLayout share=UiKit.row(context); share.setGravity(Gravity.CENTER_VERTICAL); share.addView(UiKit.text(context,"销售贡献",10,UiKit.MUTED,false),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); share.addView(UiKit.text(context,String.format(Locale.CHINA,"%.1f%%",pct),10,UiKit.BLUE,true),new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT)); card.addView(share,UiKit.top(context,11)); ProgressBar progress=new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal); progress.setMax(1000); progress.setProgress((int)Math.min(1000,Math.round(pct*10))); progress.getProgressDrawable().setColorFilter(UiKit.BLUE,PorterDuff.Mode.SRC_IN); card.addView(progress,new LinearLayout.LayoutParams(MATCH_PARENT,UiKit.dp(context,4))); card.setOnClickListener(v->listener.open(shop)); return card;}
    /**
     * Adds one equal-weight column to the banner row, with a large centered value above a small
     * light-blue title.
     */
    private static void summary(LinearLayout parent,String title,String value,int color){LinearLayout box=UiKit.column(parent.getContext()); TextView v=UiKit.text(parent.getContext(),value,20,color,true); v.setGravity(Gravity.CENTER); box.addView(v,UiKit.full()); TextView t=UiKit.text(parent.getContext(),title,10,Color.rgb(219,234,254),false); t.setGravity(Gravity.CENTER); box.addView(t,UiKit.top(parent.getContext(),6)); parent.addView(box,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));}
    /**
     * Uses the same equal-weight column layout as summary, but puts a muted title above a smaller
     * value for the card's metric row.
     */
    private static void metric(LinearLayout parent,String title,String value,int color){LinearLayout box=UiKit.column(parent.getContext()); TextView t=UiKit.text(parent.getContext(),title,10,UiKit.MUTED,false); t.setGravity(Gravity.CENTER); box.addView(t,UiKit.full()); TextView v=UiKit.text(parent.getContext(),value,13,color,true); v.setGravity(Gravity.CENTER); box.addView(v,UiKit.top(parent.getContext(),5)); parent.addView(box,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));}
    /**
     * Refunds take precedence: any refund_count above zero is abnormal even when pending items
     * exist. Otherwise, zero or negative orders, or any pending purchase or fee, gives watch. For
     * example, refund_count 0, order_count 5 and pending_fee_count 1 yields watch.
     */
    private static String state(JSONObject shop){if(UiKit.num(shop,"refund_count")>0) return "异常"; if(UiKit.num(shop,"order_count")<=0||UiKit.num(shop,"pending_purchase_count")>0||UiKit.num(shop,"pending_fee_count")>0) return "关注"; return "正常";}
}
