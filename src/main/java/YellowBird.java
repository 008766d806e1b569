/*
 * A small phone game in which the player keeps a drifting, flapping bird on screen for as long as
 * possible. The constructor shows a loading form with a gauge, then a background thread builds the
 * forms, commands and canvas, advancing the gauge at each stage before showing the opening form.
 * The Start command resets the canvas and starts a movement thread that cycles eight bird frames
 * and adds pre-generated random drift to the bird's position, while keys or taps nudge it back by
 * 2 pixels. When the bird leaves the allowed area the thread stops and the elapsed seconds are
 * shown as the score, with Exit or Start offered.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class YellowBird extends MIDlet implements CommandListener, ItemStateListener
{
	Display display;
	Form openingForm;
	private Form waitingForm;
	private Form finalForm;
	private Form loadingForm;
	Form stopTheGameForm;

	Command helpCommand;
	Command startCommand;
	Command backCommand;
	Command exitCommand;

	Image yellowBirdImage;

	Form helpForm;

	Gauge gauge;

	AnimationCanvas animationCanvas;

	private int width;
	private int height;
	boolean touchScreenSupported;	
	boolean wasLoaded = false;
	private Thread thread;

	public YellowBird()
	{
		display = Display.getDisplay(this);
			
		loadingForm = new Form("Loading...");
		// The gauge runs from 1 to 7, and the loading thread raises it through 2..7 as each stage
		// finishes.
		gauge = new Gauge("Please wait",false,7,1);
		loadingForm.append(gauge);
		
		display.setCurrent(loadingForm);
		System.out.println("loading form was instantiated and set as the current displayable");

		thread = new Thread()
		{
			public void run()
			{
				openingForm = new Form("");
				helpCommand = new Command("Help",Command.BACK,1);
				startCommand = new Command("Start",Command.OK,1);

				openingForm.setTicker(new Ticker("Visit www.acmesoft.example and get more awesome midlets..."));					

				openingForm.addCommand(helpCommand);
				openingForm.addCommand(startCommand);

				gauge.setValue(2);
				openingForm.setCommandListener(YellowBird.this);
            			
				try
				{					
					yellowBirdImage = Image.createImage("/bird3.png");										
					openingForm.append(new ImageItem(null,yellowBirdImage,ImageItem.LAYOUT_LEFT|ImageItem.LAYOUT_NEWLINE_AFTER,"[BIRD IMAGE]"));
				}
				catch(Exception exception){
					exception.printStackTrace();
				}					
				
				gauge.setValue(3);
				openingForm.append(new StringItem("Yellow Bird v1.1Beta was developed by","\nACMESOFT\nwww.acmesoft.example\n\nThis software is provided \"AS IS\", without warranty of any kind. In no event, shell we be liable for any claim, damages or other liability. Copyright(c)2001 John Doe, ACMESOFT & SAMPLECO Ltd. All rights reserved."));
				
				stopTheGameForm = new Form("Game Score");
				exitCommand = new Command("Exit",Command.EXIT,1);
				stopTheGameForm.addCommand(exitCommand);
				stopTheGameForm.addCommand(startCommand);
				stopTheGameForm.setCommandListener(YellowBird.this);

				gauge.setValue(4);
				// The canvas constructor reads yellowBirdImage's width and sets
				// touchScreenSupported, so it must run after the image load above and before the
				// help text is chosen below.
				animationCanvas = new AnimationCanvas(YellowBird.this);
				
				helpForm = new Form("Help");
				String str = null;

				if (touchScreenSupported){
					str = "Using your finger, touch the screen where you want the bird to go. Note, you should not drug your finger. Just touch. Each toucou shell have its effect. Therefore, you shuold keep on touching again and again where you want the bird to go and avoid a continuously touch.";
				}
				else
					str = "\nUsing the arrows keys you should keep the yellow bird within the screen. Each click will cause the bird moving in the key direction.";

				helpForm.append(new StringItem("Instructions\n",str));
				
				gauge.setValue(5);					
				backCommand = new Command("Back",Command.BACK,1);
				helpForm.addCommand(backCommand);
				helpForm.setCommandListener(YellowBird.this);					
				
				gauge.setValue(6);
				// Loading the eight frame images here means the first Start does not pay that
				// cost.
				animationCanvas.init();	
				gauge.setValue(7);										

				display.setCurrent(openingForm);
				// The opening form is shown before this flag is set, so wasLoaded lags the visible
				// screen by one step.
				wasLoaded = true;											
			}
		};

		thread.start();		
	}

	public void itemStateChanged(Item item)
	{

	}

	public void commandAction(Command command,Displayable displayable)
	{
		// Back is attached only to helpForm; Start is reached from both the opening form and the
		// score form, so pressing it again restarts a game.
		if ((command == backCommand) && (displayable == helpForm))
		{
			display.setCurrent(openingForm);
		}
		else if (command == startCommand)
		{
			animationCanvas.startAnimation();
			display.setCurrent(animationCanvas);			
		}
		else if ((command == helpCommand) && (displayable == openingForm))
			display.setCurrent(helpForm);
		else if (command == exitCommand)
		{
			destroyApp(true);
			notifyDestroyed();
		}
	}

	public void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	public void startApp(){}
	
	public void pauseApp()
	{
		System.out.println("in pause()");
		// init resets the start time and re-centres the bird, so resuming after a pause counts the
		// score from the pause.
		if (animationCanvas != null)
			animationCanvas.init();
	}

	public void destroyApp(boolean unconditional)
	{
		display = null;
		openingForm = null;
		waitingForm = null;
		finalForm = null;
		stopTheGameForm = null;
		loadingForm = null;

		helpCommand = null;
		startCommand = null;
		backCommand = null;
		exitCommand = null;
	
		yellowBirdImage = null;

		helpForm = null;
		
		animationCanvas = null;
	}

	public void stopTheGame()
	{
		// The score is whole elapsed seconds since the last init, e.g. 12,345 ms gives 12.
		long score = (System.currentTimeMillis() - animationCanvas.startTime)/1000;
	
		// Each call appends another line to the same form.
		stopTheGameForm.append(new StringItem("Your score is : ",String.valueOf(score)));
		display.setCurrent(stopTheGameForm);
	}


	static class AnimationCanvas extends Canvas
	{
		long startTime;
		long delay;

		boolean initialized;
				
		private Image[] img;
		private int imgCounter;

		private boolean goOn;

		int x;
		int y;
		
		private BirdPositionMovement bpm;
						
		private Thread thread;

		private int step;
		
		/**
		 * The bounds let the bird go half an image beyond each edge, e.g. width 240 and a 32-pixel
		 * image give xMin -16 and xMax 256.
		 */
		private int xMin;
		private int xMax;
		private int yMin;
		private int yMax;
		private final YellowBird yellowBird;
	
		AnimationCanvas(YellowBird yellowBird)
		{
			this.yellowBird = yellowBird;

			initialized = false;
			yellowBird.width = this.getWidth();
			yellowBird.height = this.getHeight();
			yellowBird.touchScreenSupported = this.hasPointerEvents();

			int imgSize = yellowBird.yellowBirdImage.getWidth();
			step = yellowBird.width/8;
			xMin = -(imgSize/2);
			xMax = yellowBird.width+(imgSize/2);
			yMin = -(imgSize/2);
			yMax = yellowBird.height+(imgSize/2);
		}
	
		void init()
		{
			// The clock and centred position are reset on every call, while the images and
			// movement object are built only on the first.
			startTime = System.currentTimeMillis();						
					
			x = yellowBird.width/2;
			y = yellowBird.height/2;		

			if (!initialized)
			{
				bpm = new BirdPositionMovement(step);
				imgCounter = 0;
				img = new Image[8];
		
				try
				{
					for (int i = 0; i < 8; i++)
					{					
						img[i] = Image.createImage("/bird"+(i+1)+".png");
						System.out.println("created image: bird"+(i+1)+".png");
					}
				}
				catch(Exception exception)
				{
					exception.printStackTrace();	
				}	
				
				initialized = true;
			}
		}

		void startAnimation()
		{
			init();
			bpm.startPositionMovement();
		}

		void stopAnimation()
		{
			bpm.stopPositionMovement();
		}

		protected void keyPressed(int keyCode)	
		{
			System.out.println("within the keyPressed");
			// getGameAction maps device key codes to directions, so each press of an arrow key
			// moves the bird 2 pixels.
			switch (this.getGameAction(keyCode))
			{
				case DOWN:
					y += 2;
					break;
				case UP:
					y -= 2;
					break;
				case LEFT:					
					x -= 2;
					break;
				case RIGHT:
					x += 2;
					break;
			}
		}
		
		protected void pointerPressed(int xVal,int yVal)
		{
			// Each tap moves the bird 2 pixels toward the touch point on each axis; a tap exactly
			// level with the bird counts as the negative direction.
			if (xVal > x)
				x += 2;
			else
				x -= 2;
		
			if (yVal > y)
				y += 2;
			else
				y -= 2;
		}

		public void paint(Graphics graphics)
		{	
			// Clearing the whole screen to white first erases the previous frame before the
			// current one is drawn centred on (x, y).
			graphics.setColor(0xffffff);
			graphics.fillRect(0,0,yellowBird.width,yellowBird.height);	
			
			graphics.drawImage(img[imgCounter],x,y,Graphics.VCENTER|Graphics.HCENTER);
			System.out.println(System.currentTimeMillis()-startTime);

		}

		class BirdPositionMovement implements Runnable
		{
			private boolean cont = true;

			private Random random;

			private int step;

			private CrazyMovement crazyMovement;

			private Thread thread;
		
			BirdPositionMovement(int step)
			{
				this.step = step;

				random = new Random();

				crazyMovement = new CrazyMovement();
			}	

			void startPositionMovement()
			{
				// The drift tables are regenerated on every start, but a thread is created only
				// when none is referenced, so a repeated start does not spawn a second loop.
				cont = true;
		
				crazyMovement.init();
		
				if (thread == null)
				{
					thread = new Thread(this);
					thread.start();
				}
			}

			void stopPositionMovement()
			{
				// Clearing the thread reference lets the next start create a fresh thread once
				// this loop ends.
				cont = false;

				thread = null;
			}

			public void run()
			{
				long time = 0;

				while(cont)
				{
					// the frame delay shrinks by 1 ms per elapsed second, down to 5 ms
					time = (System.currentTimeMillis()-startTime)/1000;
					// For example, 10 s elapsed gives a 30 ms sleep, and from 35 s on the floor of
					// 5 ms applies.
					delay = Math.max(5,40-time);
					
					try
					{	
						Thread.sleep(delay);		
						// The frame index wraps from 7 back to 0, cycling the eight loaded images.
						imgCounter++;

						if (imgCounter >= img.length)										
							imgCounter = 0;					

						synchronized(this)
						{
							repaint();
							serviceRepaints();														
						}
					}
					catch(Exception exception)
					{
						exception.printStackTrace();
					}

					synchronized(AnimationCanvas.this)							
					{

						x = crazyMovement.computeX(x);
						y = crazyMovement.computeY(y);

						System.out.println("x="+x+" y="+y);								

						//check for stop...

						if ((x < xMin) || (x > xMax) || (y < yMin) || (y > yMax) )
						{
							// Clearing cont here makes this the loop's last iteration, after which
							// the score form replaces the canvas.
							stopPositionMovement();
							yellowBird.stopTheGame();							
						}					

						repaint();
						serviceRepaints();
					}
				}												
			}
		
			class CrazyMovement
			{
				/**
				 * Each table holds 400 per-tick offsets built from runs of one repeated value, so
				 * the bird drifts steadily in one direction for a while and then changes.
				 */
				private int[] vecX;
				private int[] vecY;
				private int counterX;
				private int counterY;

				CrazyMovement()
				{
					vecX = new int[400];
					vecY = new int[400];

					counterX = 0;
					counterY = 0;
				}

				void init()
				{
					int i = 0;
					int drift = 0;
					int runLength = 0;
						
					//init vecX

					while (i < vecX.length)
					{
						// Java's remainder keeps the sign of the dividend, so X drift lies in
						// -5..5 and run lengths in 0..24; a zero-length run writes nothing.
						drift = random.nextInt()%6;
						runLength = Math.abs((random.nextInt())%25);
				
						for (int k = 0; k < runLength; k++)
						{
							// This guard stops a run that is longer than the slots left in the
							// table.
							if (i > (vecX.length-1))
								break;
							else					
								vecX[i++] = drift;
						}
					}

					//init vecY

					i = 0;

					while (i < vecY.length)
					{
						// Vertical drift lies in -3..3, so the bird wanders less vertically than
						// horizontally.
						drift = random.nextInt()%4;
						runLength = Math.abs((random.nextInt())%25);
							
						for (int k = 0; k < runLength; k++)
						{
							if (i > (vecY.length-1))
								break;
							else	
								vecY[i++] = drift;
						}
					}
					System.out.println("vecX and vecY were initialized");					
				}
				
				int computeX(int val)
				{
					// The counter wraps at 400, so the drift pattern repeats every 400 ticks; the
					// counters are not reset by init, so a new game continues from where the last
					// one left off.
					if (counterX == vecX.length)
						counterX = 0;

					return val+vecX[counterX++];
				}

				int computeY(int val)
				{
					// The Y counter wraps independently of the X counter, in the same way.
					if (counterY == vecY.length)
						counterY = 0;

					return val+vecY[counterY++];
				}
			}
		}
	}
}
