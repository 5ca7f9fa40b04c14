/*
 * Turns a page's layer list into views. Each layer becomes a full-size FrameLayout stacked on the
 * page container in ascending order value, and its image buttons, switches and texts are built
 * into it by their own generators. A FrameLayout draws later children above earlier ones, so a
 * higher order puts a layer in front. Within one layer, texts sit above switches, which sit above
 * image buttons.
 */
package com.weldevan.hamimusic.booklet.generator;

import android.widget.FrameLayout;

import com.weldevan.hamimusic.booklet.BookletMain;
import com.weldevan.hamimusic.booklet.Const;
import com.weldevan.hamimusic.booklet.Utility;
import com.weldevan.hamimusic.booklet.vo.ImageButtonVo;
import com.weldevan.hamimusic.booklet.vo.LayerVo;
import com.weldevan.hamimusic.booklet.vo.PageVo;
import com.weldevan.hamimusic.booklet.vo.SwitchVo;
import com.weldevan.hamimusic.booklet.vo.TextVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 负责Layer(Image, Text, Switch, Widget)的产生
 * 
 */
public class LayerGenerator {
	
	private BookletMain mContext;
	
		public LayerGenerator(BookletMain mContext) {
		this.mContext = mContext;
	}

	/**
	 * 
	 * @param mPageVo
	 * @param mViewGroup 页面的容器
	 */
	public void genLayer(PageVo mPageVo, FrameLayout mViewGroup) {
		if (null != mPageVo && null != mViewGroup) {
			List<LayerVo> layerlist = mPageVo.layer_list;//ImageButton,Switch,Text
			if (layerlist == null) {
				return;
			}

			List<LayerVo> sortedLayerlist = sortLayer(layerlist);//获取layerlist排序后的ArrayList
			for (LayerVo mLayerVo : sortedLayerlist) {
				if (null != mLayerVo) {
					FrameLayout mLayer = new FrameLayout(mContext);//用Layout来排
					// The layer fills the page, so child gravity and padding are measured against
					// the whole page area.
					mViewGroup.addView(mLayer, Const.PARAMS_FILL_PARENT);
					if (!Utility.isEmpty(mLayerVo.id)) {
						mLayer.setTag(mLayerVo.id);//将Layout的tag设为mLayerVo的ID
					}

					if (!Utility.isEmpty(mLayerVo.visibility)) {
						mLayer.setVisibility(Utility.getVisibility(mLayerVo.visibility));
					}//如果有设置可见性，则设置Layout的可见性

					List<ImageButtonVo> mImageButtonList = mLayerVo.imageButton_list;
					if (null != mImageButtonList) {
						for (ImageButtonVo mImageButtonVo : mImageButtonList) {
							ImageButtonGenerator mImageButtonGen = new ImageButtonGenerator(mContext);
							mImageButtonGen.genImageButton(mImageButtonVo, mLayer);
						}
					}

					List<SwitchVo> mSwitchList = mLayerVo.switch_list;
					if (null != mSwitchList) {
						for (SwitchVo mSwitchVo : mSwitchList) {
							SwitchGenerator mSwitchGen = new SwitchGenerator(mContext);
							mSwitchGen.genSwitch(mSwitchVo, mLayer);
						}
					}

					List<TextVo> mTextList = mLayerVo.text_list;
					if (null != mTextList) {
						for (TextVo mTextVo : mTextList) {
							TextGenerator mTextGen = new TextGenerator(mContext);
							mTextGen.genText(mTextVo, mLayer);
						}
					}
				}
			}
		}
	}

	/**
	 * order为Integer类型，用于Layer的排序，数值越大显示越在前面
	 * @param layer_list
	 * @return
	 */
	private List<LayerVo> sortLayer(List<LayerVo> layer_list) {//将一个List<LayerVo>按order从小到大排序，结果存在ArrayList<LayerVo>中
		// Each order string is read with Utility.getInt defaulting to 0, and the distinct keys are
		// emitted in ascending order. Example: orders "2", "0", "1", "2" give sorted keys 0, 1, 2,
		// 2. The pass emits the "0" layer, then "1", then both "2" layers in their list order. The
		// repeated key 2 is skipped so those layers are not added twice.
		List<LayerVo> list = new ArrayList<LayerVo>();

		int[] tmpArr = new int[layer_list.size()];
		for (int i = 0; i < layer_list.size(); i++) {
			LayerVo mLayerVo = layer_list.get(i);
			tmpArr[i] = Utility.getInt(mLayerVo.order, 0);
		}

		Arrays.sort(tmpArr);
		for (int i = 0; i < tmpArr.length; i++) {
			if (i > 0 && tmpArr[i] == tmpArr[i - 1]) {
				continue;// 相同的order只处理一次，避免重复加入Layer
			}
			// Scanning the original list keeps layers that share an order in their original
			// relative order.
			for (int j = 0; j < layer_list.size(); j++) {
				if (Utility.getInt(layer_list.get(j).order, 0) == tmpArr[i]) {
					list.add(layer_list.get(j));
				}
			}
		}
		return list;
	}
}
