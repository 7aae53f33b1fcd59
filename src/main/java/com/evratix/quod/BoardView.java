package com.evratix.quod;

import android.content.Context;
import android.content.res.TypedArray;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.evratix.quod.GameLogic.BoardAction;
import com.evratix.quod.GameLogic.Game;
import com.evratix.quod.GameLogic.Quod;
import com.evratix.quod.GameLogic.Tile;

import java.util.ArrayList;

/**
 * A view representing a game board.
 */
public class BoardView extends GestureOverlayView {

	// Graphical settings
	private int tileSize;
	private float gapSize = 0.0f;
	private Drawable plainDrawable;
	private Drawable emptyDrawable;
	private Drawable quadBluePlayerDrawable;
	private Drawable quasarBluePlayerDrawable;
	private Drawable quadRedPlayerDrawable;
	private Drawable quasarRedPlayerDrawable;
	private float markRadius;
	private Paint preQuodPaint;
	private Paint quodPaint;
	private Paint markPaint;
	private Paint progressPaint;

	// Game states
	private int rowsNumber;
	private int columnsNumber;
	private Tile[] prevPos;
	private Tile[] lastPos;
	private Game.Element[][] board;
	private ArrayList<Quod> quods;
	private boolean prequodsEnabled;
	private int progress;
	private int backgroundColor;

	// Dictates repaints
	private boolean totalRepaint;
	private boolean quodsInvalidated;
	private Bitmap boardBitmap;
	private Bitmap quodsBitmap;
	private Canvas boardCanvas;

	// Viewport-related constants
	private float totalTileSize;
	private int totalWidth;
	private int totalHeight;
	private int AXIS_X_MIN = 0;
	private int AXIS_X_MAX;
	private int AXIS_Y_MIN = 0;
	private int AXIS_Y_MAX;
	private float minScale;
	private float maxScale;

	// Viewport-related variables
	private RectF mCurrentViewport;
	private float mScaleFactor;

	// Scale and gesture detectors
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	// OnBoardActions
	private BoardAction boardAction;



	/**
	 * Defaults from resources are loaded first, and init then overrides them with any styled
	 * attributes.
	 */
	public BoardView(Context context) {
		super(context);
		rowsNumber = getResources().getInteger(R.integer.defaultRowsNumber);
		columnsNumber = getResources().getInteger(R.integer.defaultColumnsNumber);
		plainDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultPlainDrawable);
		emptyDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultEmptyDrawable);
		quadBluePlayerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultQuadBluePlayerDrawable);
		quasarBluePlayerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultQuasarBluePlayerDrawable);
		quadRedPlayerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultQuadRedPlayerDrawable);
		quasarRedPlayerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultQuasarRedPlayerDrawable);
		init(context, null, 0);
	}
	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rowsNumber = getResources().getInteger(R.integer.defaultRowsNumber);
		columnsNumber = getResources().getInteger(R.integer.defaultColumnsNumber);
		plainDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultPlainDrawable);
		emptyDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultEmptyDrawable);
		quadBluePlayerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultQuadBluePlayerDrawable);
		quasarBluePlayerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultQuasarBluePlayerDrawable);
		quadRedPlayerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultQuadRedPlayerDrawable);
		quasarRedPlayerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultQuasarRedPlayerDrawable);
		init(context, attrs, 0);
	}
	public BoardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rowsNumber = getResources().getInteger(R.integer.defaultRowsNumber);
		columnsNumber = getResources().getInteger(R.integer.defaultColumnsNumber);
		plainDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultPlainDrawable);
		emptyDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultEmptyDrawable);
		quadBluePlayerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultQuadBluePlayerDrawable);
		quasarBluePlayerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultQuasarBluePlayerDrawable);
		quadRedPlayerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultQuadRedPlayerDrawable);
		quasarRedPlayerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.defaultQuasarRedPlayerDrawable);
		init(context, attrs, defStyle);
	}


	/**
	 * Initializes the view.
	 * @param context 	current application context
	 * @param attrs 	attributes supplied to the view
	 * @param defStyle 	default style of the view
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Load attributes
		TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.BoardView, defStyle, 0);

		rowsNumber = a.getInt(R.styleable.BoardView_rowsNumber, rowsNumber);
		columnsNumber = a.getInt(R.styleable.BoardView_columnsNumber, columnsNumber);
		if (a.hasValue(R.styleable.BoardView_plainDrawable)) plainDrawable = a.getDrawable(R.styleable.BoardView_plainDrawable);
		if (a.hasValue(R.styleable.BoardView_emptyDrawable)) emptyDrawable = a.getDrawable(R.styleable.BoardView_emptyDrawable);
		if (a.hasValue(R.styleable.BoardView_blueQuasarDrawable)) quasarBluePlayerDrawable = a.getDrawable(R.styleable.BoardView_blueQuasarDrawable);
		if (a.hasValue(R.styleable.BoardView_redQuasarDrawable)) quasarRedPlayerDrawable = a.getDrawable(R.styleable.BoardView_redQuasarDrawable);
		if (a.hasValue(R.styleable.BoardView_blueQuadDrawable)) quadBluePlayerDrawable = a.getDrawable(R.styleable.BoardView_blueQuadDrawable);
		if (a.hasValue(R.styleable.BoardView_redQuadDrawable)) quadRedPlayerDrawable = a.getDrawable(R.styleable.BoardView_redQuadDrawable);

		preQuodPaint = new Paint();
		preQuodPaint.setAntiAlias(true);
		preQuodPaint.setStrokeWidth(a.getDimension(
				R.styleable.BoardView_quodPreviewLineStrokeWidth,
				getResources().getDimension(R.dimen.defaultHighlightLineStroke)
		));
		preQuodPaint.setColor(a.getColor(
				R.styleable.BoardView_quodPreviewLineColor,
				getResources().getColor(R.color.defaultPreQuodColor)
		));

		quodPaint = new Paint();
		quodPaint.setAntiAlias(true);
		// Finished quods use the same stroke width as previews.
		quodPaint.setStrokeWidth(preQuodPaint.getStrokeWidth());
		quodPaint.setColor(a.getColor(
				R.styleable.BoardView_quodLineColor,
				getResources().getColor(R.color.defaultQuodColor)
		));

		markPaint = new Paint();
		markPaint.setAntiAlias(true);
		markPaint.setColor(a.getColor(
				R.styleable.BoardView_markColor,
				getResources().getColor(R.color.defaultMarkColor)
		));
		markRadius = a.getDimension(
				R.styleable.BoardView_markRadius,
				getResources().getDimension(R.dimen.defaultMarkRadius)
		);

		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setStrokeWidth(a.getDimension(
				R.styleable.BoardView_progressLineStrokeWidth,
				getResources().getDimension(R.dimen.defaultProgressLineStroke)
		));
		progressPaint.setColor(a.getColor(
				R.styleable.BoardView_progressLineColor,
				getResources().getColor(R.color.defaultProgressColor)
		));

		a.recycle();

		// Load the background color
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// The background has no bounds before layout and would draw nothing into the pixel
		getBackground().setBounds(0, 0, 1, 1);
		getBackground().draw(c);
		backgroundColor = b.getPixel(0, 0);

		// If owner is the BoardActivity, instantiate player tokens
		if (context instanceof BoardActivity) {
			BoardActivity boardActivity = (BoardActivity)context;
			ImageView imageView_quad_blue = (ImageView)boardActivity.findViewById(R.id.imageView_quad_blue);
			ImageView imageView_quasar_blue = (ImageView)boardActivity.findViewById(R.id.imageView_quasar_blue);
			ImageView imageView_quad_red = (ImageView)boardActivity.findViewById(R.id.imageView_quad_red);
			ImageView imageView_quasar_red = (ImageView)boardActivity.findViewById(R.id.imageView_quasar_red);
			// Each ImageView gets a new instance from the constant state, separate from the
			// drawables painted on the board.
			imageView_quad_blue.setImageDrawable(quadBluePlayerDrawable.getConstantState().newDrawable());
			imageView_quasar_blue.setImageDrawable(quasarBluePlayerDrawable.getConstantState().newDrawable());
			imageView_quad_red.setImageDrawable(quadRedPlayerDrawable.getConstantState().newDrawable());
			imageView_quasar_red.setImageDrawable(quasarRedPlayerDrawable.getConstantState().newDrawable());
			boardActivity.findViewById(R.id.adView_bottom).setBackgroundColor(backgroundColor);
		}

		// Instantiate gesture detection structures
		gestureDetector = new GestureDetector(getContext(), new MyGestureDetector());
		scaleDetector = new ScaleGestureDetector(getContext(), new MyScaleDetector());

		// Instantiate previous and last placed tokens
		prevPos = new Tile[2];
		lastPos = new Tile[2];
		for (int i = 0; i < 2; i++) {
			prevPos[i] = new Tile();
			lastPos[i] = new Tile();
		}

		// reset needs prevPos and lastPos allocated, so it must run after them.
		reset();
	}

	/**
	 * Initializes sizes.
	 */
	private void initSizes() {
		int finalHeight;
		int finalWidth;

		finalHeight = this.getMeasuredHeight();
		finalWidth = this.getMeasuredWidth();
		// The tile pitch is the floor of the larger per-axis fit, so the board fills the view on
		// its looser axis at scale 1. For example, a 1080x1920 view with 8 columns and 12 rows
		// gives max(135, 160) = 160.
		totalTileSize = (int) Math.floor(Math.max(
				(float) finalWidth / (float) columnsNumber,
				(float) finalHeight / (float) rowsNumber
		));

		// This zoom fits the whole board along the tighter axis. In the example it is 135 / 160 =
		// 0.84375.
		minScale = Math.min(
				(float) finalWidth / (float) columnsNumber,
				(float) finalHeight / (float) rowsNumber
		) / totalTileSize;

		tileSize = (int) Math.floor(totalTileSize - gapSize);
		totalWidth = (int) Math.ceil(totalTileSize * columnsNumber + gapSize);
		totalHeight = (int) Math.ceil(totalTileSize * rowsNumber + gapSize);

		// Because the pitch is floored, the maximum zoom is at least 1 and below 1 + 1/pitch. At
		// that zoom one board unit is roughly one screen pixel.
		maxScale = Math.max(
				(float) finalWidth / (float) columnsNumber,
				(float) finalHeight / (float) rowsNumber
		) / totalTileSize;
		// Every size initialisation starts fully zoomed out, so a total repaint also resets any
		// zoom.
		mScaleFactor = minScale;
		AXIS_X_MIN = 0;
		AXIS_Y_MIN = 0;
		AXIS_X_MAX = AXIS_X_MIN + totalWidth;
		AXIS_Y_MAX = AXIS_Y_MIN + totalHeight;

		// The viewport is in board units: the view size divided by the scale. In the example that
		// is 1080 / 0.84375 = 1280 wide and 1920 / 0.84375 = 2275.5 high.
		mCurrentViewport =
				new RectF(AXIS_X_MIN, AXIS_Y_MIN, (getWidth() - AXIS_X_MIN) / mScaleFactor, (getHeight() - AXIS_Y_MIN) / mScaleFactor);
	}

	/**
	 * Draws quods.
	 */
	private void drawQuods() {
		// A bitmap at least as large as the board is reused and erased to transparent. Only a
		// smaller one is replaced.
		if (quodsBitmap == null || quodsBitmap.getWidth() < totalWidth || quodsBitmap.getHeight() < totalHeight) {
			quodsBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
		} else {
			quodsBitmap.eraseColor(Color.TRANSPARENT);
		}

		if (quods != null) {
			Canvas c = new Canvas(quodsBitmap);
			for (Quod q : quods) {
				Tile[] points = q.getPosition();
				Paint p;
				if (q.isPreQuod()) {
					if (prequodsEnabled) {
						p = preQuodPaint;
					} else {
						continue;
					}
				} else {
					p = quodPaint;
				}
				// Using i % Quod.MAX_CORNERS closes the outline with edges 0-1, 1-2, 2-3 and 3-0, so
				// getPosition must return at least four tiles.
				for (int i = 1; i <= Quod.MAX_CORNERS; i++) {
					// Endpoints are tile centres at x * pitch + gap + tileSize / 2. The halving is
					// integer division.
					c.drawLine(
							(points[i - 1].x * totalTileSize) + gapSize + tileSize / 2,
							(points[i - 1].y * totalTileSize) + gapSize + tileSize / 2,
							(points[i % Quod.MAX_CORNERS].x * totalTileSize) + gapSize + tileSize / 2,
							(points[i % Quod.MAX_CORNERS].y * totalTileSize) + gapSize + tileSize / 2,
							p
					);
				}
			}
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();

		// Instantiate zoom related constants
		if (mCurrentViewport == null || totalRepaint) {
			initSizes();
			centerView();
		}

		// Transform the canvas according to the offsets given by the viewport
		canvas.scale(mScaleFactor, mScaleFactor, 0f, 0f);
		canvas.translate(mCurrentViewport.left, mCurrentViewport.top);

		// Bake board if requested
		if (totalRepaint) {
			// The canvas is bound to the bitmap, so it is recreated whenever the bitmap is.
			if (boardBitmap == null || boardCanvas == null || boardBitmap.getWidth() < totalWidth || boardBitmap.getHeight() < totalHeight) {
				boardBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
				boardCanvas = new Canvas(boardBitmap);
			} else {
				// The bitmap is erased to the sampled background colour so the gaps between tiles
				// match the view.
				boardBitmap.eraseColor(backgroundColor);
			}

			// Iterate through the field and paint all tiles
			float x = 0.0f;
			float y;
			// The board is indexed [column][row], with x advancing per column and y per row.
			for (int i = 0; i < columnsNumber; i++) {
				x += gapSize;
				y = gapSize;
				for (int j = 0; j < rowsNumber; j++) {
					drawTile(boardCanvas, x, y, board[i][j]);
					y += totalTileSize;
				}
				x += tileSize;
			}

			// Last-move marks are baked into the board bitmap and are not redrawn per frame.
			markLastPositions(boardCanvas);

			// Inform the owner that the board has been repainted
			if (boardAction != null) {
				// The listener is called from onDraw on every total repaint.
				boardAction.onBoardPrepared();
			}
		}

		// Draw the baked board bitmap
		if (boardBitmap != null) {
			canvas.drawBitmap(boardBitmap, AXIS_X_MIN, AXIS_Y_MIN, null);
		}

		// Quods are drawn only on demand
		if (quodsInvalidated || totalRepaint) {
			drawQuods();
			quodsInvalidated = false;
		}

		// Draw pre-baked items
		if (quodsBitmap != null) {
			canvas.drawBitmap(quodsBitmap, AXIS_X_MIN, AXIS_Y_MIN, null);
		}

		//Pan back and draw the progressbar (pan offset is not important)
		canvas.translate(-mCurrentViewport.left, -mCurrentViewport.top);
		int progressWidth = (int) (mCurrentViewport.width() * (float) progress / 100);
		canvas.drawLine(0f, 0f, progressWidth, 0f, progressPaint);
		canvas.restore();
		// The flag is cleared only after the board, quods and listener have all used it in this
		// frame.
		if (totalRepaint) totalRepaint = false;
	}

	/**
	 * Draws a player field tile with an optional player token.
	 * @param canvas 	canvas on which the tile will be drawn
	 * @param x 		x coordinate on the canvas
	 * @param y 		y coordinate on the canvas
	 * @param t 		the type of the actual tile
	 */
	private void drawTile(Canvas canvas, float x, float y, Game.Element t) {
		// Bake root player tile
		plainDrawable = plainDrawable.mutate();
		plainDrawable.setBounds((int) x, (int) y, (int) x + tileSize, (int) y + tileSize);
		plainDrawable.draw(canvas);

		// Paint the root white tile with tokens
		switch (t) {
			case EMPTY:
				emptyDrawable = emptyDrawable.mutate();
				emptyDrawable.setBounds((int) x, (int) y, (int) x + tileSize, (int) y + tileSize);
				emptyDrawable.draw(canvas);
				break;

			case QUAD_BLUE:
				quadBluePlayerDrawable = quadBluePlayerDrawable.mutate();
				quadBluePlayerDrawable.setBounds((int) x, (int) y, (int) x + tileSize, (int) y + tileSize);
				quadBluePlayerDrawable.draw(canvas);
				break;

			case QUAD_RED:
				quadRedPlayerDrawable = quadRedPlayerDrawable.mutate();
				quadRedPlayerDrawable.setBounds((int) x, (int) y, (int) x + tileSize, (int) y + tileSize);
				quadRedPlayerDrawable.draw(canvas);
				break;

			case QUASAR_BLUE:
				quasarBluePlayerDrawable = quasarBluePlayerDrawable.mutate();
				quasarBluePlayerDrawable.setBounds((int) x, (int) y, (int) x + tileSize, (int) y + tileSize);
				quasarBluePlayerDrawable.draw(canvas);
				break;

			case QUASAR_RED:
				quasarRedPlayerDrawable = quasarRedPlayerDrawable.mutate();
				quasarRedPlayerDrawable.setBounds((int) x, (int) y, (int) x + tileSize, (int) y + tileSize);
				quasarRedPlayerDrawable.draw(canvas);
				break;

			default:
				break;
		}
	}

	/**
	 * Requests a complete repaint of the board.
	 */
	public void totalRepaint() {
		totalRepaint = true;
		invalidate();
	}

	/**
	 * Requests a repaint of the quods only.
	 */
	public void repaintQuods() {
		quodsInvalidated = true;
		invalidate();
	}

	/**
	 * Marks the tile as a last tile once a player have placed a token there.
	 * @param canvas 	canvas on which the mark will be placed
	 */
	private void markLastPositions(Canvas canvas) {
		markTile(canvas, lastPos[0], true);
		markTile(canvas, lastPos[1], true);
	}

	/**
	 * Marks the indicated tile with a mark of certain color.
	 * @param canvas 	canvas on which the mark will be placed
	 * @param tile 		tile on the board to be marked
	 * @param mark		mark to place (true), or cover the mark (false)
	 */
	private void markTile(Canvas canvas, Tile tile, boolean mark) {
		// A tile equal to Tile.zeroTile means no position, so it is never marked or covered.
		if (!tile.equals(Tile.zeroTile)) {

			// Draw the mark, or cover it by repainting the tile
			if (mark) {
				canvas.drawCircle(
						(int) (tile.x * totalTileSize + gapSize + tileSize / 2),
						(int) (tile.y * totalTileSize + gapSize + tileSize / 2),
						markRadius,
						markPaint
				);
			} else {
				// Covering repaints the whole tile from its current board element, so the board
				// must be updated before this call.
				drawTile(canvas, (int) (tile.x * totalTileSize + gapSize), (int) (tile.y * totalTileSize + gapSize), board[tile.x][tile.y]);
			}
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent ev) {
		// Let the ScaleGestureDetector inspect all events.
		scaleDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		return true;
	}

	/**
	 * Sets top-left corner in the current viewport.
	 * @param left 	left corner x coordinate
	 * @param top 	top corner y coordinate
	 */
	private void setViewportLeftTop(float left, float top) {
		float curWidth = mCurrentViewport.width();
		float curHeight = mCurrentViewport.height();
		// Left is clamped to [AXIS_X_MIN - AXIS_X_MAX + width, AXIS_X_MIN], so the board edges
		// never come inside the viewport. For example, a 1280-unit board seen through 1000 units
		// allows left in [-280, 0].
		left = Math.max(AXIS_X_MIN - AXIS_X_MAX + curWidth, Math.min(left, AXIS_X_MIN));
		top = Math.max(AXIS_Y_MIN - AXIS_Y_MAX + curHeight, Math.min(top, AXIS_Y_MIN));
		mCurrentViewport.set(left, top, left + curWidth, top + curHeight);

		// When the viewport is wider or taller than the board, the clamp above cannot hold, so
		// centring overrides it on that axis.
		centerView();
		// Invalidates entire current viewport.
		ViewCompat.postInvalidateOnAnimation(BoardView.this);
	}

	private void centerView() {
		// Center the board along each axis where the viewport is larger than the board
		if (mCurrentViewport.width() >= AXIS_X_MAX - AXIS_X_MIN) {
			float left = (mCurrentViewport.width() - (AXIS_X_MAX - AXIS_X_MIN)) / 2;
			mCurrentViewport.set(left, mCurrentViewport.top, left + mCurrentViewport.width(), mCurrentViewport.bottom);
		}
		if (mCurrentViewport.height() >= AXIS_Y_MAX - AXIS_Y_MIN) {
			float top = (mCurrentViewport.height() - (AXIS_Y_MAX - AXIS_Y_MIN)) / 2;
			mCurrentViewport.set(mCurrentViewport.left, top, mCurrentViewport.right, top + mCurrentViewport.height());
		}
	}

	public void reset() {
		if (quods != null) {
			quods.clear();
		}
		// The array is allocated only once, so later sizes must match the existing board.
		if (board == null) {
			board = new Game.Element[columnsNumber][rowsNumber];
		}

		// Clear the field
		for (int i = 0; i < columnsNumber; i++) {
			for (int j = 0; j < rowsNumber; j++) {
				// The four corner tiles are PLAIN and all the others are EMPTY.
				if ((i == 0 && (j == 0 || j == rowsNumber - 1)) || (i == columnsNumber - 1 && (j == 0 || j == rowsNumber - 1))) {
					board[i][j] = Game.Element.PLAIN;
				} else {
					board[i][j] = Game.Element.EMPTY;
				}
			}
		}

		// The existing tiles are updated through set rather than replaced, so arrays obtained from
		// the getters see the reset.
		for (int i = 0; i < 2; i++) {
			prevPos[i].set(Tile.zeroTile);
			lastPos[i].set(Tile.zeroTile);
		}
		totalRepaint = true;
		invalidate();
	}

	private Tile getTilePosFromTouch(MotionEvent ev) {
		Tile tilePos = new Tile();

		// Get the screen position indicated by motion event and convert it to canvas coordinate - assumes that the size of a tile fits an integral number of display pixels
		float rx = ev.getX() / mScaleFactor - mCurrentViewport.left;
		float ry = ev.getY() / mScaleFactor - mCurrentViewport.top;
		tilePos.set((int)Math.floor(rx / totalTileSize), (int)Math.floor(ry / totalTileSize));
		return tilePos;
	}

	/**
	 * Converts the internal Element model into an array of size of the model.
	 * @param board array representing the board.
	 * @return array of integer values representing the board
	 */
	public static int[] boardToIntArray(Game.Element[][] board) {
		int[] flat;
		if (board == null) {
			flat = null;
		} else {
			// The flat array is filled along the first index with stride board[0].length, so a
			// non-empty, rectangular board is assumed. A null board gives null.
			flat = new int[board.length * board[0].length];
			for (int i = 0; i < board.length; i++) {
				for (int j = 0; j < board[0].length; j++) {
					flat[board[0].length * i + j] = board[i][j].value;
				}
			}
		}
		return flat;
	}

	/**
	 * Converts flat one-dimensional array of elements into a two-dimensional array according to provided size.
	 * @param flat input array to be converted
	 * @return two-dimensional array of elements
	 */
	public static Game.Element[][] intArrayToBoard(int[] flat, int width, int height) {
		Game.Element[][] board;
		// A null array or one whose length is not width * height yields null. A round trip with
		// boardToIntArray requires each element's value to equal its ordinal.
		if (flat == null || flat.length != width * height) {
			board = null;
		} else {
			board = new Game.Element[width][height];
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					board[i][j] = Game.Element.values()[flat[i * height + j]];
				}
			}
		}
		return board;
	}

	public void registerBoardActionListener(BoardAction gp) {
		boardAction = gp;
	}



	/**
	 * Gesture detection and listening.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down lets the detector go on to report taps, long presses and
			// scrolls.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Tile tilePos = getTilePosFromTouch(e);
			if (boardAction != null && isBoardTileCoordinate(tilePos)) {
				// A long press places a quasar, and a confirmed single tap places a quad. Taps off
				// the board or on tiles whose element is not valid are ignored.
				boardAction.onQuasarPlaced(tilePos);
			}
		}

		/**
		 * Calculates the tile coordinates from the click, build the data structure indicating the coordinates
		 * a call the owner's processing function.
		 * @param e the motion event with the screen coordinates
		 * @return 	true to indicate success of the operation
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Tile tilePos = getTilePosFromTouch(e);
			if (boardAction != null && isBoardTileCoordinate(tilePos)) {
				boardAction.onQuadPlaced(tilePos);
			}
			return true;
		}

		/**
		 * Scrolls the viewport by an offset given with the given event and scaling factor applied to it.
		 *
		 * @param e1 			previous event
		 * @param e2 			current event
		 * @param distanceX 	distance scrolled on the x axis
		 * @param distanceY 	distance scrolled on the y axis
		 * @return 				true
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Scrolling uses math based on the viewport (as opposed to math using pixels).
			float viewportOffsetX = -distanceX * mCurrentViewport.width() / (columnsNumber * totalTileSize);
			float viewportOffsetY = -distanceY * mCurrentViewport.height() / (rowsNumber * totalTileSize);

			setViewportLeftTop(
					mCurrentViewport.left + viewportOffsetX,
					mCurrentViewport.top + viewportOffsetY
			);
			return true;
		}
	}

	/**
	 * Scaling detection and listening.
	 */
	private class MyScaleDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// The zoom is clamped to [minScale, maxScale], and fact is the ratio actually applied.
			// It is 1 when already at a limit, which leaves the viewport unchanged.
			float nScaleFactor = Math.max(minScale, Math.min(mScaleFactor * detector.getScaleFactor(), maxScale));
			float fact = nScaleFactor / mScaleFactor;
			mScaleFactor = nScaleFactor;

			// Calculate pixel differences (scale is the map 1 px = 1 canvas coordinate)
			float nWidthDiff = mCurrentViewport.width() * (fact - 1) / 2 / 1;
			float nHeightDiff = mCurrentViewport.height() * (fact - 1) / 2 / 1;

			// Shift the top-left corner and resize the viewport by the scale change
			mCurrentViewport.set(
					mCurrentViewport.left - nWidthDiff,
					mCurrentViewport.top - nHeightDiff,
					mCurrentViewport.left - nWidthDiff + mCurrentViewport.width() / fact,
					mCurrentViewport.top - nHeightDiff + mCurrentViewport.height() / fact
			);

			setViewportLeftTop(mCurrentViewport.left, mCurrentViewport.top);
			centerView();
			ViewCompat.postInvalidateOnAnimation(BoardView.this);
			return true;
		}
	}

	private boolean isBoardTileCoordinate(Tile t) {
		return board != null && t.x >= 0 && t.y >= 0 && t.x < board.length && t.y < board[0].length && board[t.x][t.y].isValid();
	}

	public void unplaceToken(Tile pos, Tile lastPos) {
		// The board is updated first, so the cover drawn below repaints an empty tile.
		board[pos.x][pos.y] = Game.Element.EMPTY;
		if (boardBitmap != null) {
			Canvas c = new Canvas(boardBitmap);
			drawTile(c, (pos.x * totalTileSize + gapSize), (pos.y * totalTileSize + gapSize), Game.Element.EMPTY);
			markTile(c, pos,false);
			if (this.lastPos[0].equals(pos)) {
				markTile(c, lastPos, true);
			} else if (this.lastPos[1].equals(pos)) {
				markTile(c, lastPos, true);
			}
			invalidate();
		}

		// Synchronize last position mark
		if (this.lastPos[0].equals(pos)) {
			this.prevPos[0].set(lastPos);
			this.lastPos[0].set(lastPos);
		} else if (this.lastPos[1].equals(pos)) {
			this.prevPos[1].set(lastPos);
			this.lastPos[1].set(lastPos);
		}
	}

	public void placeToken(Tile pos, Game.Element e) {
		// The board is written before drawing, and the state is updated only after it, because the
		// draw reads the previous position. Blue uses index 0 and all others index 1.
		board[pos.x][pos.y] = e;
		if (boardBitmap != null) {
			Canvas c = new Canvas(boardBitmap);
			drawTile(c, (pos.x * totalTileSize + gapSize), (pos.y * totalTileSize + gapSize), e);
			if (e.isOfBluePlayer()) {
				markTile(c, pos, true);
				markTile(c, prevPos[0], false);
			} else {
				markTile(c, pos, true);
				markTile(c, prevPos[1], false);
			}
			c.drawBitmap(boardBitmap, 0.0f, 0.0f, null);
			invalidate();
		}
		if (e.isOfBluePlayer()) {
			lastPos[0].set(pos);
			prevPos[0].set(lastPos[0]);
		} else {
			lastPos[1].set(pos);
			prevPos[1].set(lastPos[1]);
		}
	}

	public Game.Element getBoardTile(Tile pos) {
		return board[pos.x][pos.y];
	}



	// Getters and setters
	public int getRowsNumber() {
		return rowsNumber;
	}

	public int getColumnsNumber() {
		return columnsNumber;
	}

	public Game.Element[][] getBoard() {
		return board;
	}

	public void setBoard(Game.Element[][] board) {
		// The board must be columnsNumber by rowsNumber, indexed [column][row].
		this.board = board;
	}

	public ArrayList<Quod> getQuods() {
		return quods;
	}

	public void setQuods(ArrayList<Quod> quods) {
		this.quods = quods;
		// The next draw, whenever it comes, rebuilds the quods. This setter does not request one.
		quodsInvalidated = true;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		// Only the top strip, the stroke width plus one pixel, is invalidated.
		invalidate(0, 0, getWidth(), (int) progressPaint.getStrokeWidth() + 1);
	}

	public Tile[] getPrevPos() {
		return prevPos;
	}

	public void setPrevPos(Tile[] prevPos) {
		// The array must hold two non-null tiles, at index 0 for blue and 1 for red.
		this.prevPos = prevPos;
	}

	public Tile[] getLastPos() {
		return lastPos;
	}

	public void setLastPos(Tile[] lastPos) {
		this.lastPos = lastPos;
	}

	public void setPrequodsEnabled(boolean prequodsEnabled) {
		this.prequodsEnabled = prequodsEnabled;
	}
}
