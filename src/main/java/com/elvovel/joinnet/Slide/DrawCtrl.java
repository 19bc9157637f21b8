/*
 * Holds the whiteboard drawing-tool state and mirrors it onto a toolbar: whether draw mode is on,
 * the shape and its subtype, the colour, the pen width and whether slide editing is allowed. That
 * state lives in static fields, so every instance and every re-attached layout sees the same
 * values. AttachLayout looks up the toolbar buttons in a given layout, creates each listener once
 * per instance and binds it to its ComboBox. It then pushes the stored state back onto the
 * controls through SetShape, SetColor, SetPenWidth and EnableEditData. Toggling draw mode or
 * switching shape ends any pending text or image input in the WBView and clears its local mark
 * list.
 */
package com.elvovel.joinnet.Slide;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.zenvirel.joinnet.R;
import com.elvovel.joinnet.JNUI.ComboBox;
import com.elvovel.joinnet.JNUI.JNUtil;
import com.elvovel.joinnet.JoinNet;
import com.elvovel.joinnet.jnkernel;

public class DrawCtrl {
	/**
	 * Null until AttachLayout is called; while it is null, EnableEditData only stores the flag and
	 * touches no views.
	 */
	protected ViewGroup m_Layout;
	/**
	 * Created lazily on the first AttachLayout and reused when the same instance is attached to
	 * another layout.
	 */
	CompoundButton.OnCheckedChangeListener
	m_DrawButtonListener, m_ShapeButtonListener, m_ColorButtonListener, m_PenWidthButtonListener;
	protected ComboBox m_cbShape = new ComboBox();
	protected ComboBox m_cbColor = new ComboBox();
	protected ComboBox m_cbPenWidth = new ComboBox();
	/**
	 * Static and shared by all instances. Subtype 1 selects the filled rectangle, ellipse or
	 * polygon, or the second stamp; every other shape keeps subtype 0.
	 */
	protected static int m_Shape = 6, m_iSubType = 0;	// 6: pointer
	protected static boolean m_bDraw = false, m_bCanEditSlide = false;
	/**
	 * After SetPenWidth the width is always one of 1, 2, 5, 8, 12 or 20, and SetColor stores the
	 * colour with its alpha byte forced to 0xff.
	 */
	protected static int m_iPenWidth = 2, m_Color = JNMark.g_dwColor[2];

    /**
     * The view is used by the draw listener and by SetShape to end input and clear marks, so it
     * must be non-null before either runs.
     */
    public DrawCtrl(WBView wbView) {
    	m_WBView = wbView;
    }
    
    /**
     * May be called repeatedly with different layouts; controls are re-bound and refreshed from
     * the static state each time, and a null layout is stored and then ignored.
     */
    public void AttachLayout(ViewGroup Layout) {
    	m_Layout = Layout;
    	if (m_Layout == null)
    		return;
    	
		CompoundButton DrawBtn = (CompoundButton) m_Layout.findViewById(R.id.draw);
		if (DrawBtn != null) {
    		if (m_DrawButtonListener == null) {
    			m_DrawButtonListener = new CompoundButton.OnCheckedChangeListener() {
		            @Override 
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            	m_bDraw = isChecked;
		            	// Ending text or image input and clearing local marks on every toggle
		            	// keeps a half-made mark from surviving a change of draw mode.
		            	if (m_Shape == 4 || m_Shape == 7)	// text or image
    		    			m_WBView.EndInput();
		                // clean all local marks
		            	m_WBView.CleanMarkList(m_WBView.m_MarkDrawList);
		            }
    			};
    		}
    		DrawBtn.setOnCheckedChangeListener(m_DrawButtonListener);
    		// The listener is attached first, so if this call changes the button's state, the
    		// listener runs and rewrites m_bDraw to the state shown.
    		DrawBtn.setChecked(m_bCanEditSlide && m_bDraw);
		}
		
		ImageButton ShapeBtn = (ImageButton) m_Layout.findViewById(R.id.shape);
		if (ShapeBtn != null) {
    		if (m_ShapeButtonListener == null) {
    			m_ShapeButtonListener = new CompoundButton.OnCheckedChangeListener() {
		            @Override 
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            	int Shape, iSubType;
		            	// Maps the chosen menu item to a shape code and subtype; an unknown ID
		            	// yields -1, which SetShape rejects without changing anything.
		            	switch (buttonView.getId()) {
		            	case R.id.pointer:		  Shape = 6;		iSubType = 0; break;
		            	case R.id.select:		  Shape = 10;		iSubType = 0; break;
		            	case R.id.line:			  Shape = 0;		iSubType = 0; break;
		            	case R.id.rectangle:	  Shape = 1;		iSubType = 0; break;
		            	case R.id.rectangle_filled:	  Shape = 1;	iSubType = 1; break;
		            	case R.id.ellipse:		  Shape = 2;		iSubType = 0; break;
		            	case R.id.ellipse_filled: Shape = 2;		iSubType = 1; break;
		            	case R.id.polygon:		  Shape = 5;		iSubType = 0; break;
		            	case R.id.polygon_filled: Shape = 5;		iSubType = 1; break;
		            	case R.id.freehand:		  Shape = 3;		iSubType = 0; break;
		            	case R.id.text:			  Shape = 4;     	iSubType = 0; break;
		            	case R.id.image:		  Shape = 7;		iSubType = 0; break;
		            	case R.id.highlight:	  Shape = 8;		iSubType = 0; break;
		            	case R.id.eraer:		  Shape = 9;		iSubType = 0; break;
		                case R.id.stamp0:		  Shape = 12;		iSubType = 0; break;
		                case R.id.stamp1:		  Shape = 12;		iSubType = 1; break;
		            	default:				  Shape = -1;		iSubType = 0; break;
		            	}
		            	SetShape(Shape, iSubType);
		            }
    			};
    		}
    		// Tablets and portrait screens use the _p combo layout; landscape phones use _l.
    		int iComboLayout = (JoinNet.g_bTablet || JNUtil.IsPortrait()) ? R.layout.shape_combo_p : R.layout.shape_combo_l;
    		m_cbShape.SetButton(ShapeBtn, null, iComboLayout, m_ShapeButtonListener);
		}
    	// Runs even when no shape button exists, so the stored shape is still re-validated and
    	// shown in the combo.
    	SetShape(m_Shape, m_iSubType);
    	
		ImageButton ColorBtn = (ImageButton) m_Layout.findViewById(R.id.color);
		if (ColorBtn != null) {
    		if (m_ColorButtonListener == null) {
    			m_ColorButtonListener = new CompoundButton.OnCheckedChangeListener() {
		            @Override 
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            	// Only the newly checked item matters; the uncheck event of the previous
		            	// item is ignored.
		            	if (!isChecked)
		            		return;
		            	
        				int [] nColorId = {R.id.color0, R.id.color1, R.id.color2, 
						R.id.color3, R.id.color4, R.id.color5, R.id.color6, R.id.color7, R.id.color8, R.id.color9, R.id.color10, R.id.color11,
						R.id.color12,  R.id.color13, R.id.color14, R.id.color15, R.id.color16, R.id.color17};
		            	
		            	int nId = buttonView.getId();
		                // Position i in nColorId corresponds to palette entry i; an unmatched ID
		                // leaves m_Color as it was before SetColor re-applies it.
		                for (int i = 0; i < nColorId.length; i++) {
		                	if (nId == nColorId[i]) {
		                		m_Color = JNMark.g_dwColor[i];
		                		break;
		                	}
		                }
		                
		                SetColor(m_Color);
		            }
    			};
    		}
    		int iComboLayout = (JoinNet.g_bTablet || JNUtil.IsPortrait()) ? R.layout.color_combo_p : R.layout.color_combo_l;
    		m_cbColor.SetButton(ColorBtn, null, iComboLayout, m_ColorButtonListener);
		}
		SetColor(m_Color);
		
		ImageButton PenWidthBtn = (ImageButton) m_Layout.findViewById(R.id.pen_width);
		if (PenWidthBtn != null) {
    		if (m_PenWidthButtonListener == null) {
    			m_PenWidthButtonListener = new CompoundButton.OnCheckedChangeListener() {
		            @Override 
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            	int iPenWidth;
		            	
		            	switch (buttonView.getId()) {
		            	case R.id.pen_width_2:	iPenWidth = 2;	break;
		            	case R.id.pen_width_5:	iPenWidth = 5;	break;
		            	case R.id.pen_width_8:	iPenWidth = 8;	break;
		            	case R.id.pen_width_12:	iPenWidth = 12;	break;
		            	case R.id.pen_width_20:	iPenWidth = 20;	break;
		            	// pen_width_1 and any unrecognised ID both map to width 1.
		            	default:				iPenWidth = 1;	break;
		            	}
		            	
		            	SetPenWidth(iPenWidth);
		            }
    			};
    		}
			m_cbPenWidth.SetButton(PenWidthBtn, null, R.layout.pen_width_combo, m_PenWidthButtonListener);
		}
		SetPenWidth(m_iPenWidth);
		
		EnableEditData(m_bCanEditSlide);
    }

	/**
	 * Unknown shape codes return before any state or UI change. Shapes without variants have their
	 * subtype forced to 0, and codes 9 and 11 both show the eraser item.
	 */
	public void SetShape(int Shape, int iSubType) {
		int nShapeId, nShapeResId;
		switch (Shape) {
		case 6:		nShapeId = R.id.pointer;		nShapeResId = R.drawable.pointer_sel;			iSubType = 0; break;
		case 10:	nShapeId = R.id.select;			nShapeResId = R.drawable.select_sel;			iSubType = 0; break;
		case 0:		nShapeId = R.id.line;			nShapeResId = R.drawable.line_sel;				iSubType = 0; break;
		case 1:
			if (iSubType == 0) {
				nShapeId = R.id.rectangle;		nShapeResId = R.drawable.rectangle_sel;
			} else {
				nShapeId = R.id.rectangle_filled;	nShapeResId = R.drawable.rectangle_filled_sel;
			}
			break;
		case 2: 
			if (iSubType == 0) {
				nShapeId = R.id.ellipse;		nShapeResId = R.drawable.ellipse_sel;
			} else {
				nShapeId = R.id.ellipse_filled;		nShapeResId = R.drawable.ellipse_filled_sel;
			}
			break;
		case 5:
			if (iSubType == 0) {
				nShapeId = R.id.polygon;		nShapeResId = R.drawable.polygon_sel;
			} else {
				nShapeId = R.id.polygon_filled;		nShapeResId = R.drawable.polygon_filled_sel;
			}
			break;
		case 3:		nShapeId = R.id.freehand;		nShapeResId = R.drawable.freehand_sel;		iSubType = 0; break;
		case 8:		nShapeId = R.id.highlight;		nShapeResId = R.drawable.shape_highlight;	iSubType = 0; break;
		case 4:		nShapeId = R.id.text;			nShapeResId = R.drawable.text_sel;			iSubType = 0; break;
		case 7:		nShapeId = R.id.image;			nShapeResId = R.drawable.image_sel;			iSubType = 0; break;
		case 9:
		case 11:	nShapeId = R.id.eraer;			nShapeResId = R.drawable.eraser_sel;		iSubType = 0; break;
		case 12:
			if (iSubType == 0) {
				nShapeId = R.id.stamp0;		nShapeResId = R.drawable.stamp0_sel;
			} else {
				nShapeId = R.id.stamp1;		nShapeResId = R.drawable.stamp1_sel;
			}
			break;
		default:	return;
		}
		
		// The old shape is tested before it is overwritten, so pending input belonging to the
		// previous text or image tool is ended. Re-selecting the current tool and subtype keeps
		// local marks.
		if (Shape != m_Shape || m_iSubType != iSubType) {
			if (m_Shape == 4 || m_Shape == 7)	// text or image
				m_WBView.EndInput();
	        m_WBView.CleanMarkList(m_WBView.m_MarkDrawList);	// clean all local marks
	        
			m_Shape = Shape;
			m_iSubType = iSubType;
		}

		m_cbShape.SetCurSel(nShapeId,nShapeResId);
	}
	
	/**
	 * The single-element array, if given, receives the subtype even when draw mode is off and -1
	 * is returned.
	 */
	public int GetCurShape(int[] iSubType) {
		if (iSubType != null)
			iSubType[0] = m_iSubType;
		
		return m_bDraw ? m_Shape : -1;
	}
	
	/**
	 * An exact match is taken directly; otherwise the width closest in relative terms, |p - w| /
	 * p, wins. For p = 15 the distances are 14/15, 13/15, 10/15, 7/15, 3/15 and 5/15, so 12 is
	 * chosen. Ties keep the smaller width because the comparison is strict, so p = 10 gives 8.
	 */
	public void SetPenWidth(int iPenWidth) {
		int [] iLineWidth = {1, 2, 5, 8, 12, 20};
		int iWidthId, iWidthResId, iSel = 0;
		float fMinDist = Float.MAX_VALUE, fDist;
		for (int i = 0; i < iLineWidth.length; i++) {
			if (iPenWidth == iLineWidth[i]) {
				iSel = i;
				m_iPenWidth = iLineWidth[i];
				break;
			} else {
				fDist = (float) Math.abs(iPenWidth - iLineWidth[i]) / iPenWidth;
				if (fDist >= fMinDist)
					continue;
				iSel = i;
				fMinDist = fDist;
				m_iPenWidth = iLineWidth[i];
			}
		}
		
		// Both arrays are parallel to iLineWidth, so iSel picks the matching menu item and its
		// selected drawable.
		int [] iIds = {R.id.pen_width_1, R.id.pen_width_2, R.id.pen_width_5, R.id.pen_width_8, R.id.pen_width_12, R.id.pen_width_20};
		int [] iResIds = {R.drawable.pen_width_1_sel, R.drawable.pen_width_2_sel, R.drawable.pen_width_5_sel, R.drawable.pen_width_8_sel, R.drawable.pen_width_12_sel, R.drawable.pen_width_20_sel};
		iWidthId = iIds[iSel];
		iWidthResId = iResIds[iSel];

		m_cbPenWidth.SetCurSel(iWidthId, iWidthResId);
	}

	public int GetCurPenWidth() {
		return m_iPenWidth;
	}

	public void SetColor(int Color) {
		// Any input is stored opaque, and the exact value is kept even if it is not in the
		// palette; only the shown selection is approximated.
		m_Color = 0xff000000 | Color;
		int iDist, iMinDist = Integer.MAX_VALUE;
		int iSel = 0;
		// Picks the palette entry nearest by the sum of absolute differences of the three low
		// bytes, ignoring alpha. On a tie the earlier entry is kept.
		for (int i = 0; i < JNMark.g_dwColor.length; i++) {
			iDist = Math.abs((m_Color & 0xff) - (JNMark.g_dwColor[i] & 0xff)) + 
					Math.abs(((m_Color >> 8) & 0xff) - ((JNMark.g_dwColor[i] >> 8) & 0xff)) + 
					Math.abs(((m_Color >> 16) & 0xff) - ((JNMark.g_dwColor[i] >> 16) & 0xff));
			if (iDist < iMinDist) {
				iSel = i;
				iMinDist = iDist;
			}
		}

		// Indexed by the palette position found above, so the order of these arrays must follow
		// JNMark.g_dwColor.
		int [] iIds = {R.id.color0, R.id.color1, R.id.color2, R.id.color3, R.id.color4, R.id.color5, R.id.color6, R.id.color7, R.id.color8, R.id.color9, R.id.color10, R.id.color11, 
				R.id.color12, R.id.color13, R.id.color14, R.id.color15, R.id.color16, R.id.color17};
		int [] iResIds = {R.drawable.color_000000_sel, R.drawable.color_dddddd_sel, R.drawable.color_ff0000_sel, R.drawable.color_00ff00_sel, R.drawable.color_0000ff_sel,
						  R.drawable.color_7f0000_sel, R.drawable.color_007f00_sel, R.drawable.color_00007f_sel, R.drawable.color_00ffff_sel, R.drawable.color_ff00ff_sel, R.drawable.color_ffff00_sel, R.drawable.color_007f7f_sel,
						  R.drawable.color_7f007f_sel, R.drawable.color_7f7f00_sel, R.drawable.color_ff7f7f_sel, R.drawable.color_7fff7f_sel, R.drawable.color_7f7fff_sel, R.drawable.color_d0d000_sel};
		m_cbColor.SetCurSel(iIds[iSel], iResIds[iSel]);
	}

	public int GetCurColor() {
		return m_Color;
	}
	
	/**
	 * Updates the draw button before storing the flag. When editing is disabled the button is
	 * unchecked, which through its listener also turns m_bDraw off. The toolbar is hidden unless
	 * the work mode is 0, the session is connected and the layout sits in the main frame.
	 */
	public void EnableEditData(boolean bCanEditSlide) {
		if (m_Layout != null) {
			CompoundButton DrawBtn = (CompoundButton) m_Layout.findViewById(R.id.draw);
			if (DrawBtn != null) {
				DrawBtn.setChecked(bCanEditSlide && m_bDraw);
				DrawBtn.setEnabled(bCanEditSlide);
			}
			m_Layout.setVisibility((jnkernel.jn_info_GetWorkMode() != 0 || !jnkernel.jn_info_IsConnected() || !JoinNet.m_JoinNet.IsInMainFrame(m_Layout)) ? View.GONE : View.VISIBLE);
		}
		
		m_bCanEditSlide = bCanEditSlide;
	}
	
    protected WBView m_WBView;
}
