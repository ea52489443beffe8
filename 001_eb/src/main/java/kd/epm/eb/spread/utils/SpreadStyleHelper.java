/*
 * Converts alignment and font settings from an AlignAndFontPojo into the index and font-string
 * form a StyleCell holds. Unknown or null alignment strings raise AssertException; there is no
 * default alignment.
 */
package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.template.style.AlignAndFontPojo;
import kd.epm.eb.common.utils.base.AssertException;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 格式信息的转化
 */
public class SpreadStyleHelper {

    public static HorizontalAlignEnum getHorizontalAlignEnum(String horizontalString) {
        // Matches exactly left, mid and right, case-sensitively. Calling equals on the literal
        // means null also reaches the exception.
        if ("left".equals(horizontalString)) {
            return HorizontalAlignEnum.LEFT;
        } else if ("mid".equals(horizontalString)) {
            return HorizontalAlignEnum.Center;
        } else if ("right".equals(horizontalString)) {
            return HorizontalAlignEnum.RIGHT;
        }
        throw new AssertException("Not support: {}", horizontalString);
    }

    public static VerticalAlignEnum getVerticalAlignEnum(String verticalString) {
        // Vertical alignment accepts top, mid and below; anything else throws.
        if ("top".equals(verticalString)) {
            return VerticalAlignEnum.TOP;
        } else if ("mid".equals(verticalString)) {
            return VerticalAlignEnum.Center;
        } else if ("below".equals(verticalString)) {
            return VerticalAlignEnum.BOTTOM;
        }
        throw new AssertException("Not support: {}", verticalString);
    }


    public static void updateByAlignAndFontPojo(StyleCell styleCell, AlignAndFontPojo alignAndFontPojo) {
        // Alignment is set before the font, so an unsupported alignment string throws before any
        // font change.
        styleCell.sethAlign(SpreadStyleHelper.getHorizontalAlignEnum(alignAndFontPojo.getHorizontalString()).getIndex());
        styleCell.setvAlign(SpreadStyleHelper.getVerticalAlignEnum(alignAndFontPojo.getVerticalString()).getIndex());
        List<String> itemFontStringList = new ArrayList<>(3);      //font
        Set<String> fontStyleStringSet = alignAndFontPojo.getFontStyleStringSet();
        // Bold and italic become words in the font string, always in that order whatever the set's
        // order. A u sets text decoration 1 instead; when u is absent the decoration is left
        // untouched.
        if (CollectionUtils.isNotEmpty(fontStyleStringSet)) {
            if (fontStyleStringSet.contains("b")) {
                itemFontStringList.add("bold");
            }
            if (fontStyleStringSet.contains("i")) {
                itemFontStringList.add("italic");
            }
            if (fontStyleStringSet.contains("u")) {
                styleCell.setTextDecoration(1);
            }
        }
        // The size is appended last, followed by a fixed family name. For example, styles {b, i}
        // with size 12 give bold italic 12px and then the family; no styles give only the size
        // part.
        itemFontStringList.add(alignAndFontPojo.getFontSizeInteger() + "px Microsoft YaHei");
        styleCell.setFont(String.join(" ", itemFontStringList));
    }
}
