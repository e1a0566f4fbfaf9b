/*
 * Shows the recharge terms as a styled list built in code. loadTerms fills terms before the
 * adapter is created, and TermAdapter turns each TermItem into a row: an item whose detail is null
 * becomes a group header, the final item uses the closing-cell layout, and the rest use the normal
 * cell. Left-edge backgrounds are picked by position so the cells read as one grouped block.
 */
package com.torraren.bicyclexa;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.update.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值条款界面
 */
public class TermRechargeActivity extends BaseActivity{
    private ListView listView;
    private TermAdapter adapter;

    private List<TermItem> terms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rechargeterm);
        initViews();
        titleView.setText(R.string.term_recharge_title);

        // Must run before the adapter is built, since the adapter keeps this list reference.
        loadTerms();

        listView = (ListView) this.findViewById(R.id.lv_term);
        adapter = new TermAdapter(this,terms);
        listView.setAdapter(adapter);
    }

    /**
     * Builds thirteen items; a null detail marks a group row, while any non-null detail, even an
     * empty one, makes a plain cell. Order matters, because getView special-cases positions 0, 1,
     * 2 and the last index, 12.
     */
    private void loadTerms(){
        terms = new ArrayList<TermItem>();

        terms.add(new TermItem((""),("")));
        terms.add(new TermItem((""),(null)));
        terms.add(new TermItem(("充值本金：您通过“摩车”软件向您已注册的用户账户实际支付的金额。"),
                ("账户余额：您的用户账户中显示的金额，包括充值本金。")));
        terms.add(new TermItem((""),(null)));
        terms.add(new TermItem(("目前账户余额充值有三种方式，微信支付，支付宝支付，付费通支付。"),
                (""))); 
        terms.add(new TermItem(("三 账户余额使用说明"),(null)));
        terms.add(new TermItem(("3.1"),
                ("充值后，账户余额使用不设有效期."))); 
        terms.add(new TermItem(("3.2"),
                ("账户余额可用于支付摩车租赁的费用。"))); 
        terms.add(new TermItem(("3.3"),
                ("账户余额不可用于支付押金、转移、提现或转增、也不可做退款。"))); 

        terms.add(new TermItem((""),(null)));
        terms.add(new TermItem(("您完全理解并同意，本公司有权随时修改本协议内容，届时将通过在本公司官网或“摩车”软件上公布修改后的协议，该公布将被视为本公司已通知用户；同时，本公司也可通过其他适当方式通知用户。如果您选择继续充值即表示您同意并接受修改后的协议并受其约束；如果您不同意我们对本协议的修改，请立即放弃充值或停止使用本服务。"),
                (""))); 

        terms.add(new TermItem((""),(null)));
        terms.add(new TermItem(("在适用法律法规允许的范围内，本协议下充值、及账户余额的使用规则的最终解释权归本公司所有。"),
                (""))); 
    }

    public class TermAdapter extends BaseAdapter {
        private List<TermItem> terms = null;

        Context context;

        public TermAdapter(Context context, List<TermItem> terms) {
            this.context = context;

            this.terms = terms;
        }

        @Override
        public int getCount() {
            // A null list gives an empty list view.
            return terms != null ? terms.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return terms != null ? terms.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TermItem term = (TermItem) getItem(position);
            // Each call inflates a fresh row and does not reuse convertView, so the layout always
            // matches the row kind. Example: position 3 has a null detail and uses
            // item_cell_group; position 12 is last with a detail and uses item_cell_last.
            boolean bGroup = term.getDetail() == null;
            boolean bLastItem = position == (getCount() - 1);

            LayoutInflater mInflater = LayoutInflater.from(this.context);
            View view;
            if (bGroup) {
                view = mInflater.inflate(R.layout.item_cell_group, null);
            } else {
                if (bLastItem) {
                    view = mInflater.inflate(R.layout.item_cell_last, null);
                } else {
                    view = mInflater.inflate(R.layout.item_cell, null);
                }
            }

            ViewHolder holder = new ViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.tv_term_title);
            holder.detailView = (TextView) view.findViewById(R.id.tv_term_detail);
            holder.leftImage = (ImageView) (view.findViewById(R.id.im_left));

            view.setTag(holder);//存储在getview中的view元素中

            // Plain cells: position 0 is cleared, position 2 gets the first-cell image, other
            // non-last cells get the middle image, and the last cell keeps whatever its layout
            // sets. Among group rows only position 1 is cleared.
            if (!bGroup) {
                if (position == 0) {
                    holder.leftImage.setBackground(null);
                } else if (position == 2) {
                    holder.leftImage.setBackgroundResource(R.drawable.list_cell_first);
                } else if (!bLastItem) {
                    holder.leftImage.setBackgroundResource(R.drawable.list_cell_middle);
                }
            }else{
                if (position == 1) {
                    holder.leftImage.setBackground(null);
                }
            }

            holder.titleView.setText(term.getTitle());

            // Only plain cells whose layout has the detail view get detail text; when
            // StringUtil.isEmpty reports it empty the view is set to GONE so it takes no space.
            if (!bGroup && holder.detailView != null) {

                if (StringUtil.isEmpty(term.getDetail())) {
                    holder.detailView.setVisibility(View.GONE);
                } else {
                    holder.detailView.setVisibility(View.VISIBLE);
                    holder.detailView.setText(term.getDetail());
                }
            }
            return view;
        }

        /**
         * Holds the views looked up for one row; it is stored as that row's tag.
         */
        class ViewHolder {
            TextView titleView;
            TextView detailView;
            ImageView leftImage;
        }

    }

    /**
     * One list entry: a title plus a detail whose null value marks a group row.
     */
    class TermItem{
        private String title;
        private String detail;

        public TermItem(String title, String detail)
        {
            this.title = title;
            this.detail = detail;
        }

        public String getDetail() {
            return detail;
        }

        public String getTitle() {
            return title;
        }
    }

}
