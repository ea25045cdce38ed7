package nxm.sys.libg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseWheelListener;
import java.awt.image.ImageObserver;
import java.text.DecimalFormat;

import nxm.sys.inc.Chainable;
import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Format;

public class MPlot extends MWindow implements MessageHandler, DataTypes, Constants, Chainable, ImageObserver, MouseWheelListener {

	@InternalUseOnly("since 3.3.1")
	public int view = 0;
	@InternalUseOnly("since 3.3.1")
	public int mode = 0;
	private int readout = 0;
	@InternalUseOnly("since 3.3.1")
	public int tw;
	@InternalUseOnly("since 3.3.1")
	public int th;
	private int ta;
	public int ix1, ix2, iy1, iy2;
	private int ndx, ndy;
	public double rx1, rx2, ry1, ry2, mxx, myy, orx2;
	private Format xnf = new Format("###0.###"), ynf = new Format("###0.###");
	private int xMult = 0;
	private int yMult = 0;
	private double xOff = 0;
	private int scroll;
	private int isx, isxd, isxy, isy, isyd, isyx;
	private boolean isLowHScroll = false;
	private boolean isHighHScroll = false;
	private boolean isLowVScroll = false;
	private boolean isHighVScroll = false;
	@InternalUseOnly("since 3.5.1")
	public boolean xvy;
	@InternalUseOnly("since 3.5.1")
	public boolean is2D;
	private String customXAxisLabel = null;
	private String customYAxisLabel = null;
	static int LONGITUDE_DEFAULT_MAX = 180;
	public static int LONGITUDE_RANGE = 360;

	/**
	 * Draws the axis frame, tick marks, tick labels, scroll indicators and unit captions
	 * selected by the bits set in axis.
	 */
	private int drawAxis(Graphics g, int axis) {
		// A null context or a clear bit 0x1 draws nothing.
		if (g == null) return 0;
		if ((axis & 0x1) == 0) return 0;

		int texp, tic, ix1l, ix2r, lastLeft, lastRight, tsl, x1, x2;
		double dtic, rtic, tic1, rx;
		String tmpstr, prefix;
		int tlast, iy1t, iy2b, lastTop, lastBtm, y1, y2;
		double ticDeltaY;
		boolean xUseDateString, yUseDateString;
		int ellipLabel = 5;
		boolean isTopmostLabel, isBtmmostLabel;
		boolean isOpposite, isLeftmostLabel, isRightmostLabel;
		String xDateTxt = "", yDateTxt = "";
		boolean isNextToTopLabel, isNextToBtmLabel, threeCharFromLastLabel;
		float newSize;
		Font	curFont, f;
		int ip, tl;
		String tmpstrp;

		// The frame sits outside the data area, 4 pixels on the left and top and 2 on the right
		// and bottom.
		ix1l = ix1 - 4; ix2r = ix2 + 2; iy1t = iy1 - 4; iy2b = iy2 + 2;
		boolean rvi = (mode == 6) ? true : false;
		int xUnits = rvi ? getYUnits() : xvy ? getYUnits() : getXUnits();
		int yUnits = rvi ? getYUnits() : xvy ? getXUnits() : getYUnits();

		// Draw axis
		Graphics _g = g;
		Color gridc = new Color(0x505050);
		_g.setColor(theme.cfg);
		if ((axis & 0x10) != 0) _g.drawLine(ix1l, iy1t, ix1l, iy2b);
		if ((axis & 0x100) != 0) _g.drawLine(ix2r, iy1t, ix2r, iy2b);

		if ((axis & 0x1000) != 0) _g.drawLine(ix1l, iy1t, ix2r, iy1t);
		if ((axis & 0x10000) != 0) _g.drawLine(ix1l, iy2b, ix2r, iy2b);

		// View 0 draws only the frame.
		if (view == 0) return (0);

		// Draw ticks and things on x-axis
		if ((axis & 0x66002) != 0) {
			if (xvy) {
				dtic = getTicDelta(ry1, ry2, ndy);
				tic1 = getTicStart(ry1, ry2, dtic);
				texp = getTicExp(ry1, ry2);
				rx = ry2;
				isOpposite = (myy < 0);
			} else {
				dtic = getTicDelta(rx1, rx2, ndx);
				// The start is found in offset coordinates and shifted back, so ticks fall on
				// round values of rx + xOff.
				tic1 = getTicStart(rx1 + xOff, rx2 + xOff, dtic) - xOff;
				texp = getTicExp(rx1 + xOff, rx2 + xOff);
				rx = rx2;
				isOpposite = (mxx < 0);
			}
			xUseDateString = useDateString(xUnits, tic1);

			// Draw tic marks on x-axis
			lastLeft = ix1l;
			lastRight = ix2r;
			int myexp;
			double tmul;
			// With readout bit 0x8000000, values are scaled to the tick exponent and "E" plus
			// (texp - xMult) is shown once. Otherwise they are scaled by 10^-xMult and no exponent
			// is shown.
			if ((readout & 0x8000000) == 0x8000000) {
				myexp = texp - xMult; tmul = Math.pow(10, -texp);
			} else {
				myexp = 0; tmul = Math.pow(10, -xMult);
			}
			// The label pattern gains one fraction digit per decade below 1, and one for a 2.5
			// step. A step of 0.05 gives "#0.##"; 2.5 gives "#0.#".
			double dtmp = tmul * dtic;
			if (dtmp < 1 || Math.abs(dtmp-2.5)<0.1) {
				tmpstr = "#0.";
			} else {
				tmpstr = "#0";
			}
			while (dtmp < 1 || Math.abs(dtmp-2.5)<0.1) {
				tmpstr += "#"; dtmp *= 10;
			}
			DecimalFormat hticnf = new DecimalFormat(tmpstr);
			// A zero step, or one too small to change tic1 in double precision, would make the
			// tick loop never end.
			if ((dtic != 0) && (tic1+dtic != tic1)) {
				boolean isLatLonContinuousView = view == 14;
				for (rtic = tic1; rtic <= rx; rtic += dtic) {
					tic = xvy ? getiy(rtic) : getix(rtic);
					// Draw little tick marks here
					if ((axis & 0x2000) != 0) _g.drawLine(tic, iy1t, tic, iy1t - 3); // Top
					if ((axis & 0x20000) != 0) _g.drawLine(tic, iy2b, tic, iy2b + 3); // Bottom

					// Do grids in the background
					if ((axis & 0x2) != 0) {
						_g.setColor(gridc);
						_g.drawLine(tic, iy1, tic, iy2);
						_g.setColor(theme.cfg);
					}

					// Figure out the number's width.
					if ((axis & 0x44000) != 0) {
						if (xUseDateString) {
							tmpstr = formNumber(rtic + xOff, 0, -4);
						} else if (isLatLonContinuousView) {
							double displayTic = rtic * tmul;
							tmpstr = hticnf.format(displayTic);
							// In view 14, ticks past 180 show the wrapped value with the original
							// in parentheses when orx2 exceeds 180. For example, 200 gives
							// "-160(200)".
							if ((orx2 > LONGITUDE_DEFAULT_MAX) && (displayTic > LONGITUDE_DEFAULT_MAX)) {
								displayTic = displayTic - LONGITUDE_RANGE;
								tmpstr = hticnf.format(displayTic) + "(" + tmpstr + ")";
							}
						} else {
							tmpstr = hticnf.format((rtic + xOff) * tmul);
						}
						// Width assumes every character is tw pixels wide.
						tsl = tw * tmpstr.length();
						x1 = tic - tsl / 2;

						// A label overlapping the previous one is skipped unless it is the end
						// label, which is clamped to the edge. With a negative scale the axis is
						// reversed, so the ends swap.
						if (x1 < lastLeft) {
							isLeftmostLabel = !isOpposite ? rtic <= tic1 : rtic + dtic > rx;
							if (!isLeftmostLabel) continue;
							x1 = lastLeft;
						}
						if (x1 + tsl > lastRight) {
							isRightmostLabel = !isOpposite ? rtic + dtic > rx : rtic <= tic1;
							if (!isRightmostLabel) continue;
							// The end label drops its parenthesized part so it fits against the
							// edge.
							if (isLatLonContinuousView) {
								int startExtendedPortion = tmpstr.indexOf('(');
								if (startExtendedPortion >= 0) {
									tmpstr = tmpstr.substring(0, startExtendedPortion);
									tsl = tw * tmpstr.length();
								}
							}
							x1 = lastRight - tsl;
							// This leaves four characters of room for the exponent on a reversed
							// axis.
							if (isOpposite && myexp != 0) {
								x1 = x1 - tw * 4;
							}
						}
						if (isOpposite){
							lastRight = x1 - tw / 2;
						} else {
							lastLeft = x1 + tw / 2 + tsl;
						}

						if ((axis & 0x4000) != 0) {
							_g.drawString(tmpstr, x1, iy1t - ellipLabel);
						}
						if ((axis & 0x40000) != 0) {
							_g.drawString(tmpstr, x1, iy2b + ta + ellipLabel);
						}
						// Only the first tick gets the exponent or date suffix.
						if (rtic != tic1) continue;

						x2 = x1 + tsl + tw;
						prefix = "";
						if (xUseDateString) {
							if (rtic > 86400)
								xDateTxt = " [" + formNumber(rtic, 0, -5) + "]";
							else
								xDateTxt = "";
						} else if (myexp != 0) {
							prefix = "E" + myexp;
							if (!isOpposite)
								lastLeft = lastLeft + tw * 3;
						}
						if ((axis & 0x4000) != 0) {
							_g.drawString(prefix, x2, iy1t - ellipLabel);
						}
						if ((axis & 0x40000) != 0) {
							_g.drawString(prefix, x2, iy2b + ta + ellipLabel);
						}
					}
				}
			}
		}

		// Draw ticks and things on y-axis
		if ((axis & 0x662) != 0) {
			if (xvy) {
				dtic = getTicDelta(rx1, rx2, ndx);
				tic1 = getTicStart(rx1, rx2, dtic);
				texp = getTicExp(rx1, rx2);
				rx = rx2;
				isOpposite = (mxx < 0);
				// This is the pixel gap between adjacent ticks. It decides whether labels next to
				// the ends fit.
				ticDeltaY = Math.abs(getix(tic1) - getix(tic1 + dtic));
			} else {
				dtic = getTicDelta(ry1, ry2, ndy);
				tic1 = getTicStart(ry1, ry2, dtic);
				texp = getTicExp(ry1, ry2);
				rx = ry2;
				isOpposite = (myy < 0);
				ticDeltaY = Math.abs(getiy(tic1) - getiy(tic1 + dtic));
			}
			// Draw tic marks on y-axis
			yUseDateString = useDateString(yUnits, tic1);
			lastTop = iy1t;
			lastBtm = iy2b;
			// Starting far away means the first label is never suppressed as too close.
			tlast = 10000;
			int myexp;
			double tmul;
			if ((readout & 0x8000000) == 0x8000000) {
				myexp = texp - yMult; tmul = Math.pow(10, -texp);
			} else {
				myexp = 0; tmul = Math.pow(10, -yMult);
			}
			double dtmp = tmul * dtic;
			if (dtmp < 1 || Math.abs(dtmp-2.5)<0.1) {
				tmpstr = "#0.";
			} else {
				tmpstr = "#0";
			}
			while (dtmp < 1 || Math.abs(dtmp-2.5)<0.1) {
				tmpstr += "#"; dtmp *= 10;
			}
			DecimalFormat vticnf = new DecimalFormat(tmpstr);
			if ((dtic != 0) && (tic1+dtic != tic1)) {
				for (rtic = tic1; rtic <= rx; rtic += dtic) {
					tic = xvy ? getix(rtic) : getiy(rtic);
					// Draw little tick marks here
					if ((axis & 0x20) != 0) _g.drawLine(ix1l, tic, ix1l - 3, tic);	// Left
					if ((axis & 0x200) != 0) _g.drawLine(ix2r, tic, ix2r + 3, tic);	// Right

					// Do grids in the background
					if ((axis & 0x2) != 0) {
						_g.setColor(gridc);
						_g.drawLine(ix1, tic, ix2, tic);
						_g.setColor(theme.cfg);
					}

					// Figure out the number's width.
					if ((axis & 0x440) != 0) {
						isTopmostLabel = isOpposite ? rtic + dtic >= rx : rtic <= tic1;
						isBtmmostLabel = isOpposite ? rtic <= tic1 : rtic + dtic >= rx;
						if (yUseDateString) {
							tmpstr = formNumber(rtic, 0, -4);
							tsl = tw * tmpstr.length();
							y1 = tic - tsl / 2;
							if (rtic > 86400)
								yDateTxt = " [" + formNumber(rtic, 0, -5) + "]";
							else
								yDateTxt = "";
							// Date labels are drawn only if they fit wholly in the remaining
							// space; they are never clamped.
							if (y1 >= lastTop && y1 + tsl <= lastBtm) {
								if (isOpposite)
									lastBtm = y1 - tw / 2;
								else
									lastTop = y1 + tw / 2 + tsl;
								if ((axis & 0x40) != 0) drawVerticalText(_g, tmpstr, ix1l - 4 * tw, y1);
								if ((axis & 0x400) != 0) drawVerticalText(_g, tmpstr, ix2r + 3 + tw, y1);
							}
						} else {
							// Labels within three text heights of the last drawn one are skipped
							// unless at an end.
							threeCharFromLastLabel = Math.abs(tic - tlast) < ta * 3;
							y2 = y1 = tic - 2;
							tmpstr = vticnf.format(rtic * tmul);
							// This trims a run of zero decimals, so "12.000000" becomes "12".
							ip = tmpstr.indexOf(".000000");
							if (ip > 0) tmpstr = tmpstr.substring(0, ip);
							if ((axis & 0x2000000) != 0) {
								if (myexp != 0) {
									// A zero label gets no exponent.
									if (Double.parseDouble(tmpstr) != 0)
										tmpstr = tmpstr + "E" + myexp;
								}
								tsl = tw * tmpstr.length();
								y1 = tic - tsl / 2;
								// End labels are clamped into the remaining space; other
								// overflowing labels are skipped.
								if (y1 < lastTop) {
									if (isTopmostLabel && lastTop + tsl < lastBtm)
										y1 = lastTop;
									else
										continue;
								} else if (y1 + tsl > lastBtm) {
									if (isBtmmostLabel && lastBtm - tsl > lastTop)
										y1 = lastBtm - tsl;
									else
										continue;
								}
								if (isOpposite) {
									lastBtm = y1 - tw / 2;
								} else {
									lastTop = y1 + tw / 2 + tsl;
								}
								if ((axis & 0x40) != 0) drawVerticalText(_g, tmpstr, ix1l - 3 * tw, y1);
								if ((axis & 0x400) != 0) drawVerticalText(_g, tmpstr, ix2r + 3 + tw, y1);
							} else if (!threeCharFromLastLabel || (isTopmostLabel || isBtmmostLabel)) {
								isNextToTopLabel = isOpposite ? rtic + 2 * dtic >= rx && !isTopmostLabel
																: rtic - dtic <= tic1 && !isTopmostLabel;
								isNextToBtmLabel = isOpposite ? rtic - dtic <= tic1 && !isBtmmostLabel
																: rtic + 2 * dtic >= rx && !isBtmmostLabel;

								if (ticDeltaY >= ta * 3 || !(isNextToTopLabel || isNextToBtmLabel)) {
									tl = tmpstr.length();
									if (rtic == tic1 && tl > 4 && (axis & 0x4000000) != 0)
										return drawAxis(g, axis | 0x2000000);
									int y1withOfsetForXAxisTick = (axis & 0x66002) == 0 ? 0 : 3;
									if ((axis & 0x4000) == 0 && y1 - ta < (lastTop + 3)) {
										y2 = y1 = lastTop - y1withOfsetForXAxisTick + ta;
									}
									// Long labels with a decimal point are split over rows.
									// "12.345678" gives "12" on the tick, ".345" below it and
									// "678" below that, each fraction row padded with zeros.
									if (tl > 4 && (ip = tmpstr.indexOf('.')) > 0) {
										y2 = tic + ta;
										tmpstrp = tmpstr.substring(ip, Math.min(ip+4, tl));
										while (tmpstrp.length() < 4) tmpstrp += '0';
										if ((axis & 0x40) != 0) _g.drawString(tmpstrp, ix1l - 4 * tw - 2, y2);
										if ((axis & 0x400) != 0) _g.drawString(tmpstrp, ix2r + 3, y2);
										if (tl > ip + 4) {
											y2 = tic + ta + ta;
											tmpstrp = tmpstr.substring(ip + 4, Math.min(ip + 7, tl));
											while (tmpstrp.length() < 3) tmpstrp += '0';
											if ((axis & 0x40) != 0) _g.drawString(tmpstrp, ix1l - 3 * tw - 2, y2);
											if ((axis & 0x400) != 0) _g.drawString(tmpstrp, ix2r + tw + 3, y2);
											tmpstr = tmpstr.substring(0, ip + 4);
										}
										tmpstr = tmpstr.substring(0, ip);
										tl = tmpstr.length();
									}
									// A label still longer than 4 characters is drawn 2 points
									// smaller. The font is restored so later text is unaffected.
									if (tl > 4) {
										curFont = _g.getFont();
										newSize = curFont.getSize() - 2;
										f = curFont.deriveFont(newSize);
										_g.setFont(f);
										if ((axis & 0x40) != 0) _g.drawString(tmpstr, ix1l - 4 * tw - 2, y1);
										if ((axis & 0x400) != 0) _g.drawString(tmpstr, ix2r + 2, y1);
										_g.setFont(curFont);
									} else if (tl < 4) {
										if ((axis & 0x40) != 0) _g.drawString(tmpstr, ix1l - 3 * tw - 2, y1);
										if ((axis & 0x400) != 0) _g.drawString(tmpstr, ix2r + tw + 3, y1);
									} else {
										if ((axis & 0x40) != 0) _g.drawString(tmpstr, ix1l - 4 * tw - 2, y1);
										if ((axis & 0x400) != 0) _g.drawString(tmpstr, ix2r + 3, y1);
									}
									// The exponent goes under the last label, below any fraction
									// rows.
									if (rtic + dtic > rx) {
										prefix = "";
										if (myexp != 0) prefix = "E" + myexp;
										if ((axis & 0x40) != 0) _g.drawString(prefix, ix1l - 4 * tw, y2 + th);
										if ((axis & 0x400) != 0) _g.drawString(prefix, ix2r + 3 + tw, y2 + th);
									}
									// Only drawn labels update the spacing reference.
									tlast = tic;
								}
							}
						}
					}
				}
			}
		}

		// Draw scroll indicators
		isyx = isxy = -100;
		if (((scroll & 1) > 0) && ((axis & 0x4) != 0)) {
			if ((axis & 0x40000) != 0) {
				isxy = iy2b;
			} else if ((axis & 0x4000) != 0) {
				isxy = iy1t;
			} else if ((axis & 0x10000) != 0) {
				isxy = iy2b;
			} else if ((axis & 0x1000) != 0) {
				isxy = iy1t;
			}
			// The thumb is clamped to the plot range.
			x1 = Math.max(ix1, isx - isxd);
			x2 = Math.min(ix2, isx + isxd);
			if (isxy > 0) {
				isLowHScroll = x2 <= ix1;
				isHighHScroll = x1 >= ix2;
				// The thumb is at least 8 pixels. When it is past the high end, it is drawn ending
				// at x2.
				_g.drawRect((isHighHScroll ? x2 - 7 : x1 - 1), isxy - 2, Math.max(x2-x1, 8), 4);
				_g.setColor(theme.cwfh);
				_g.drawLine(Math.min(x1, x2-2), isxy, Math.min(x2-2, x1+2), isxy);
				_g.setColor(theme.cfg);
			}
		}

		if (((scroll & 2) > 0) && ((axis & 0x8) != 0)) {
			if ((axis & 0x400) != 0) {
				isyx = ix2r;
			} else if ((axis & 0x40) != 0) {
				isyx = ix1l;
			} else if ((axis & 0x100) != 0) {
				isyx = ix2r;
			} else if ((axis & 0x10) != 0) {
				isyx = ix1l;
			}
			y1 = Math.max(iy1, isy - isyd);
			y2 = Math.min(iy2, isy + isyd);
			if (isyx > 0) {
				isLowVScroll = y2 <= iy1;
				isHighVScroll = y1 >= iy2;
				_g.drawRect(isyx - 2, (isHighVScroll ? y2 - 7 : y1 - 1), 4, Math.max(y2-y1, 8));
				_g.setColor(theme.cwfh);
				_g.drawLine(isyx, Math.min(y1, y2-2), isyx, Math.min(y2-2, y1+2));
				_g.setColor(theme.cfg);
			}
		}

		// Tickless drawing of strings.
		if (((axis & 0x88880) != 0) && is2D) {
			String xu, yu;
			// With xvy, the custom labels swap axes along with the data.
			if (xvy) {
				if (customXAxisLabel != null) {
					yu = customXAxisLabel;
				} else {
					yu = DataFile.getUnitsName(getXUnits(), xnf.getCmult());
				}
				if (customYAxisLabel != null) xu = customYAxisLabel;
					else xu = DataFile.getUnitsName(getYUnits(), ynf.getCmult());
			} else {
				if (customXAxisLabel != null) {
					xu = customXAxisLabel;
				} else {
					xu = DataFile.getUnitsName(getXUnits(), xnf.getCmult());
				}
				if (customYAxisLabel != null) yu = customYAxisLabel;
					else yu = DataFile.getUnitsName(getYUnits(), ynf.getCmult());
			}
			int top = iy1t - 4;
			int bottom = iy2b + 4 + 10;
			int left = ix1l - 6 - 10;
			int right = ix2r + 4;
			if ((axis & 0x4000) != 0) top -= 12;
			if ((axis & 0x40000) != 0) bottom += 12;
			if ((axis & 0x40) != 0) left -= tw * 4;
			if ((axis & 0x400) != 0) right += tw * 4;

			int offset;
			// A caption is skipped when its units are 0 or 30 and no custom label replaces it.
			boolean drawXu = (xUnits == 0 || xUnits == 30) &&
					((xvy && (customYAxisLabel == null)) || (!xvy && (customXAxisLabel == null)));
			boolean drawYu = (yUnits == 0 || yUnits == 30) &&
					((xvy && (customXAxisLabel == null)) || (!xvy && (customYAxisLabel == null)));
			if (!drawXu) {
				xu = xu + xDateTxt;
				// Centering assumes 6 pixels per character.
				offset = (ix2r - ix1l - xu.length() * 6) / 2;
				if ((axis & 0x8000) != 0) _g.drawString(xu, ix1 + offset, top);	// Top
				if ((axis & 0x80000) != 0) _g.drawString(xu, ix1l + offset, bottom);  // Bottom
			}
			if (!drawYu) {
				yu = yu + yDateTxt;
				// For a 200-pixel height and 10 characters, offset is -70, so the text starts at
				// iy1t + 70.
				offset = (iy1t - iy2b + yu.length() * 6) / 2;
				if ((axis & 0x80) != 0) drawVerticalText(_g, yu, left, iy1t - offset);	// Left
				if ((axis & 0x800) != 0) drawVerticalText(_g, yu, right, iy1t - offset);  // Right
			}
		}

		return (0);
	}

}
