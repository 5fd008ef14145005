/*
 * Draws the background, icon and label exposed behind a RecyclerView row while it is being swiped.
 * One instance captures a single frame's canvas, row and horizontal offset at construction, so it
 * is made afresh, through Builder or the constructor, before draw is called. Right-side settings
 * are used when dx is negative and left-side ones when it is positive; a dx of zero draws nothing.
 * Zero for a color or icon resource means that piece is skipped.
 */
package com.app.network;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeActionDecoration
{
	private Context context;
	private Canvas canvas;
	private int actionState;
	private float swipeOffset;
	private RecyclerView.ViewHolder viewHolder;

	private float rightTextSize = 14, leftTextSize = 14;
	private int rightTextUnit = TypedValue.COMPLEX_UNIT_SP, leftTextUnit = TypedValue.COMPLEX_UNIT_SP;
	/**
	 * A color of 0, fully transparent, means no background is drawn. Text defaults to dark gray.
	 */
	private int rightBgColor = 0, leftBgColor = 0, rightTextColor = Color.DKGRAY, leftTextColor = Color.DKGRAY;
	private int rightIconRes = 0, leftIconRes = 0, iconMargin;
	/**
	 * A null tint leaves the icon's own colors. Otherwise SRC_IN recolors the icon while keeping
	 * its alpha.
	 */
	private Integer rightIconTint = null, leftIconTint = null;
	private String rightText, leftText;
	private Typeface rightTypeface = Typeface.SANS_SERIF, leftTypeface = rightTypeface;

	public SwipeActionDecoration(Context context, Canvas canvas, RecyclerView parent, RecyclerView.ViewHolder viewHolder, float dx, float dy, int actionState, boolean isCurrentlyActive)
	{
		this.context = context;
		this.canvas = canvas;
		this.viewHolder = viewHolder;
		this.swipeOffset = dx;
		this.actionState = actionState;

		// The icon margin is 16dp in pixels, for example 32px at density 2. It also sets the gap
		// between icon and text.
		this.iconMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
	}

	public void draw()
	{
		try {
			// only drawn while the item is being swiped
			if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
				return;
			}
			if (this.swipeOffset < 0) {
				if (this.rightBgColor != 0) {
					ColorDrawable background = new ColorDrawable(this.rightBgColor);
					// dx is negative here, so the right edge plus dx is where the exposed strip
					// begins. A swipe of -120 on a row ending at 1080 fills 960 to 1080.
					background.setBounds(viewHolder.itemView.getRight() + (int) this.swipeOffset, viewHolder.itemView.getTop(), viewHolder.itemView.getRight(), viewHolder.itemView.getBottom());
					background.draw(this.canvas);
				}
				int rightEnd = this.viewHolder.itemView.getRight();
				if (this.rightIconRes != 0 && this.swipeOffset < (this.viewHolder.itemView.getRight() - this.iconMargin)) {
					Drawable ic = ContextCompat.getDrawable(context, this.rightIconRes);
					// Subtracting half the intrinsic height centers the icon vertically.
					int halfIconHeight = ic.getIntrinsicHeight() / 2;
					int iconTop = this.viewHolder.itemView.getTop() + (((this.viewHolder.itemView.getBottom() - this.viewHolder.itemView.getTop()) / 2) - halfIconHeight);
					// The icon's width is taken as twice its half height, so it is treated as
					// square. rightEnd becomes the icon's left edge, which is where the text ends.
					rightEnd = (this.viewHolder.itemView.getRight() - this.iconMargin - (halfIconHeight * 2));
					ic.setBounds(
						rightEnd,
						iconTop,
						this.viewHolder.itemView.getRight() - this.iconMargin,
						iconTop + ic.getIntrinsicHeight()
					);

					if (this.rightIconTint != null) {
						ic.setColorFilter(this.rightIconTint, PorterDuff.Mode.SRC_IN);
					}

					ic.draw(this.canvas);
				}

				if (this.rightText != null && this.rightText.length() > 0) {
					TextPaint textPaint = new TextPaint();
					textPaint.setAntiAlias(true);
					textPaint.setTextSize(TypedValue.applyDimension(this.rightTextUnit, this.rightTextSize, context.getResources().getDisplayMetrics()));
					textPaint.setColor(this.rightTextColor);
					textPaint.setTypeface(rightTypeface);

					float textWidth = textPaint.measureText(this.rightText);
					// Adding half the text size to the row's vertical center places the baseline
					// so the text sits roughly centered. A row from 100 to 200 with 40px text
					// gives y 170.
					int textY = (int) (this.viewHolder.itemView.getTop() + ((this.viewHolder.itemView.getBottom() - this.viewHolder.itemView.getTop()) / 2) + (textPaint.getTextSize() / 2f));

					// With no icon drawn, rightEnd is still the row's right edge, so the text
					// keeps a full margin from it. Next to an icon the gap is half a margin.
					this.canvas.drawText(
						this.rightText,
						(rightEnd - textWidth) - (rightEnd == this.viewHolder.itemView.getRight() ? this.iconMargin : (this.iconMargin / 2)),
						textY,
						textPaint
					);
				}
			}
			else if (this.swipeOffset > 0) {
				if (this.leftBgColor != 0) {
					ColorDrawable background = new ColorDrawable(this.leftBgColor);
					background.setBounds(this.viewHolder.itemView.getLeft(), this.viewHolder.itemView.getTop(),
						this.viewHolder.itemView.getLeft() + (int) this.swipeOffset, this.viewHolder.itemView.getBottom());
					background.draw(this.canvas);
				}

				int iconSize = 0;
				// The left icon appears only once the row has moved further than the margin.
				if (this.leftIconRes != 0 && this.swipeOffset > iconMargin) {
					Drawable ic = ContextCompat.getDrawable(context, this.leftIconRes);
					int halfIconHeight = ic.getIntrinsicHeight() / 2;
					int iconTop = this.viewHolder.itemView.getTop() + (((this.viewHolder.itemView.getBottom() - this.viewHolder.itemView.getTop()) / 2) - halfIconHeight);
					// The left icon's x is iconMargin from the item's left.
					int iconLeft = this.viewHolder.itemView.getLeft() + iconMargin;
					ic.setBounds(iconLeft, iconTop, iconLeft + ic.getIntrinsicWidth(), iconTop + ic.getIntrinsicHeight());
					iconSize = ic.getIntrinsicHeight();

					if (this.leftIconTint != null) {
						ic.setColorFilter(this.leftIconTint, PorterDuff.Mode.SRC_IN);
					}

					ic.draw(this.canvas);
				}

				if (this.leftText != null && this.leftText.length() > 0) {
					TextPaint textPaint = new TextPaint();
					textPaint.setAntiAlias(true);
					textPaint.setTextSize(TypedValue.applyDimension(this.leftTextUnit, this.leftTextSize, context.getResources().getDisplayMetrics()));
					textPaint.setColor(this.leftTextColor);
					textPaint.setTypeface(leftTypeface);

					int textY = (int) (this.viewHolder.itemView.getTop() + ((this.viewHolder.itemView.getBottom() - this.viewHolder.itemView.getTop()) / 2) + (textPaint.getTextSize() / 2f));

					// The text starts after the margin, the icon and half a margin. With a 32px
					// margin and a 48px icon it begins 32+48+16=96px from the left. With no icon,
					// iconSize is 0 and the text starts one margin in.
					this.canvas.drawText(
						this.leftText,
						this.viewHolder.itemView.getLeft() + this.iconMargin + iconSize + (iconSize > 0 ? this.iconMargin / 2 : 0),
						textY,
						textPaint
					);
				}
			}
		}
		catch (Exception e) {
			// Any exception during drawing is logged, and the frame is left partly drawn rather
			// than crashing.
			Log.e(SwipeActionDecoration.class.getName(), e.getMessage());
		}
	}

	public void setIconRes(int res) {
		this.rightIconRes = res;
		this.leftIconRes = res;
	}

	public void setBackgroundColor(int color) {
		this.rightBgColor = color;
		this.leftBgColor = color;
	}

	private SwipeActionDecoration() {
	}

	/**
	 * Builder wraps one decoration created from the frame's arguments. build returns that same
	 * instance, so each Builder yields only one decoration.
	 */
	public static class Builder {
		private SwipeActionDecoration decoration;

		public Builder(Context context, Canvas canvas, RecyclerView parent, RecyclerView.ViewHolder viewHolder, float dx, float dy, int actionState, boolean isCurrentlyActive) {
			decoration = new SwipeActionDecoration(context, canvas, parent, viewHolder, dx, dy, actionState, isCurrentlyActive);
		}

		public Builder setIconRes(int res) {
			decoration.setIconRes(res);
			return this;
		}

		public Builder setBackgroundColor(int color) {
			decoration.setBackgroundColor(color);
			return this;
		}

		public SwipeActionDecoration build() {
			return decoration;
		}
	}
}
