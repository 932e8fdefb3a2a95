/*
 * Shows an iterated-function-system fractal rendered by an Engine in a Swing window, and turns key
 * commands into changes of the transformations, palette, gamma and vibrancy. Most edits follow one
 * path: haltCalculatorThread, change mats or pal, push the new state to eng, addHistoryEntry, then
 * restartCalculation, which starts a thread running calculate, doIterations and render into
 * buffer, which displayLabel shows. The calculator thread and callers share calcer, cancel and
 * lastStopper under the sync lock. State can also be saved as PNG plus a text file, read back, and
 * animated through history entries.
 */
package torletro.ifs.fine;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import torletro.ifs.fine.net.ComputeNodeClient;
import torletro.ifs.fine.net.MainNodeServer;

public class Fine extends JFrame {

	private static final long serialVersionUID = -6333217988885488342L;
	
	/**
	 * Shared console printer; main replaces it with one bound to the controls window's console
	 * once the GUI exists.
	 */
	static TextAreaPrinter out = new TextAreaPrinter(null, System.out);
	
	/**
	 * Number of transformations created by the constructor and randomize.
	 */
	int numMat = 3;
	
	/**
	 * randomize draws each scale from [minSca, minSca+scaRange), here [0.35, 0.94) before
	 * averaging.
	 */
	double minSca = 0.35f;
	double scaRange = 0.59;
	
	/**
	 * Candidate base directories; the static block takes the first one that exists.
	 */
	static File[] codebases = new File[] {
			new File("."),
			};
	
	static File codebase = null;
	static File imgDir;
	
	static {
		// Translations must load before any Translator.t call, including the image directory name
		// below. If no candidate exists, codebase is null, getAbsolutePath throws, and the catch
		// leaves both codebase and imgDir null.
		Translations.load();
		try {
			codebase = firstExisting(codebases);
			imgDir = new File(codebase, Translator.t("bilder"));
			if( !imgDir.exists() ) imgDir.mkdir();
			out.println(codebase.getAbsolutePath());
			out.println(imgDir.getAbsolutePath());
		} catch(Exception e) {
			codebase = null;
			imgDir = null;
		}
	}
	
	
	JLabel displayLabel;
	
	/**
	 * Image shown by displayLabel; render draws the engine's output into it and makeMovie draws
	 * preview frames into it.
	 */
	BufferedImage buffer;
	BufferedImage toSave;
	KeyListener keyListener;
	
	/**
	 * Undo/redo list; historyPos indexes the current entry and stays -1 only until the constructor
	 * adds the first one.
	 */
	ArrayList<HistoryEntry> history = new ArrayList<HistoryEntry>();
	int historyPos = -1;
	
	/**
	 * Makes doIterations use CHAOS_AA instead of CHAOS.
	 */
	boolean doAntiAlias = false;
	
	/**
	 * setRasterSize always sets both to the same value, so the raster is square.
	 */
	int height = 600;
	int twidth = 600;
	
	float vibrancy = 1;
	float gamma = 1;
	
	boolean smartRender = false;
	/**
	 * F4 toggles this between 10 and -8, since 2-10 = -8 and 2-(-8) = 10.
	 */
	int smartRenderDepth = 10;
	
	/**
	 * File last read by restore or written by 'D'; most edits reset it to null, so 'R' only works
	 * for state that came from that file.
	 */
	File loaded = null;
	
	Palette pal;
	/**
	 * Current transformations; restore, randomColors and HistoryEntry.set replace the array, not
	 * just its elements.
	 */
	Transformation[] mats;
	
	/* calculation thread variables */
	Thread calcer;
	
	/**
	 * the thread that last deactivated the calculator thread
	 */
	Thread lastStopper;
	
	/**
	 * Volatile so the calculator thread's loops see a cancel raised by another thread.
	 */
	volatile boolean cancel = false;
	/**
	 * used to synchronize access to calculator thread and exchange of "cancel" flag between
	 * the GUI thread and the calculator thread
	 */
	Object sync = new Object();
	
	Engine eng;
	
	public Fine() {
		super(Translator.t("IFS-Fraktale - Ansicht"));
		try {
			// A remote engine from MainNodeServer is tried first; any IOException falls back to a
			// local CombiningEngine.
			eng = new MainNodeServer().getEngine();
		} catch (IOException x) {
			eng = new CombiningEngine();
		}
		// A combining engine gets one local JEngine, whether it came from the server or from the
		// fallback.
		if( eng instanceof CombiningEngine ) {
			((CombiningEngine)eng).addEngine(new JEngine());
		}
		
		displayLabel = new JLabel();
		
		JScrollPane jsp = new JScrollPane(displayLabel);
		
		getContentPane().add(jsp);
		
		// Sizes the engine and creates buffer; it needs eng, so it must follow the engine setup.
		setRasterSize(600);
		
		// The array must exist before randomize fills it and adjustToFit reads it.
		mats = new Transformation[numMat];
		
		randomize();
		adjustToFit();
		
		// Creates entry 0, so historyPos is valid for ENTER and historyBackIfGhost, which read
		// history.get(historyPos).
		addHistoryEntry();
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Stops the calculator thread before the frame is disposed.
				haltCalculatorThread();
				dispose();
			}
		});
		displayLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Any click on the image starts a new random fractal.
				newFractal();
			}
		});
		addKeyListener(keyListener = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int c = e.getKeyCode(), ch = e.getKeyChar();
				execKeyCommand(c, ch);
			}
		});
		

	}

	public KeyListener getKeyListener() {
		return keyListener;
	}
	
	/**
	 * Dispatches one key press, by character or key code. Editing branches call
	 * haltCalculatorThread first and continue only when it returns true, meaning this thread owns
	 * the stop. When another thread took over the stop meanwhile, they return without changing
	 * state or restarting.
	 */
	public void execKeyCommand(int c, int ch) {
		if(ch == '-') {
			loaded = null;
			if(!haltCalculatorThread())
				return;
			// Shrinks by 0.9; '+' uses 10/9, so one '-' and one '+' give back the original scale.
			scale(mats, 0.9f);
			eng.setFunctions(mats);
			addHistoryEntry();
			restartCalculation();
		}
		else if( ch == '+' ) {
			loaded = null;
			if(!haltCalculatorThread())
				return;
			
			scale(mats, 10/9f);
			eng.setFunctions(mats);
			addHistoryEntry();
			restartCalculation();
			
		}
		else if( ch == '/' ) {
			if(!haltCalculatorThread())
				return;
			// Halves the square raster, e.g. 600 to 300; '*' doubles it. Raster size is not stored
			// in history.
			setRasterSize(twidth/2);
			restartCalculation();
			
		}
		else if( ch == '*' ) {
			if(!haltCalculatorThread())
				return;
			setRasterSize(twidth*2);
			restartCalculation();
			
		}


		else if( ch == 't' ) {
			loaded = null;
			if(!haltCalculatorThread())
				return;
			// If the current entry is an unconfirmed ghost, it is replaced instead of stacked.
			historyBackIfGhost();
			for( int i = 0; i < mats.length; i++ ) {
				// Rebuilds each transformation from its rotation, scale axis and two scales; the
				// fixed point is read first and reapplied, because setTo may move it.
				mats[i].updateSecondaryValues();
				float fixx = mats[i].getFixX(), fixy = mats[i].getFixY();
				mats[i].setTo(mats[i].getRotation(), mats[i].getScaleAxis(),
						mats[i].getScaleX(), mats[i].getScaleY());
				mats[i].setFixedPoint(fixx, fixy);
				eng.setFunctions(mats);
			}
			// Stored as a ghost until ENTER confirms it.
			addHistoryEntry(true);
			restartCalculation();
		}

		else if( ch == 'a' ) {
			loaded = null;
			boolean b = haltCalculatorThread();
			if(b) {
				adjustToFit();
				addHistoryEntry();
			}
			if(b) restartCalculation();
			
		}
		
		else if( ch == 'n' ) {
			newFractal();
		}
		
		
		else if( ch == '?' ) {
			printHelp();
		}

		else if( ch == 'g' ) {
			boolean b = haltCalculatorThread();
			loaded = null;
			if(b) {
				// Only the gamma changes, so the accumulated points are re-rendered without
				// recalculating. 'G' doubles the value the same way.
				gamma /= 2;
				addHistoryEntry();
				eng.setGamma(gamma);
				render(buffer, gamma, vibrancy);
				out.println("Gamma = "+gamma);
				repaint();
			}
		}

		else if( ch == 'G' ) {
			boolean b = haltCalculatorThread();
			loaded = null;
			if(b) {
				gamma *= 2;
				eng.setGamma(gamma);
				addHistoryEntry();
				render(buffer, gamma, vibrancy);
				out.println("Gamma = "+gamma);
				repaint();
			}
		}

		else if( ch == 'v' ) {
			// Steps of 0.25 stop at 0 on the way down; the upper check allows up to 10.25.
			if( vibrancy > 0) {
				loaded = null;
				boolean b = haltCalculatorThread();
				if(b) {
					vibrancy -= 0.25f;
					eng.setVibrancy(vibrancy);
					addHistoryEntry();
					render(buffer, gamma, vibrancy);
					out.println("Vibrancy = "+vibrancy);
					repaint();
				}
			}
		}

		else if( ch == 'V' ) {
			if( vibrancy <= 10) {
				loaded = null;
				boolean b = haltCalculatorThread();
				if(b) {
					vibrancy += 0.25f;
					eng.setVibrancy(vibrancy);
					addHistoryEntry();
					render(buffer, gamma, vibrancy);
					out.println("Vibrancy = "+vibrancy);
					repaint();
				}
			}
		}

		else if( ch == 'r' ) {
			loaded = null;
			restore();
		}
			
		else if( ch == 'm' ) {
			loaded = null;
			boolean b = haltCalculatorThread();
			if( b ) {
				historyBackIfGhost();
				// Mutates one random transformation, refits the view and stores the result as a
				// ghost, so repeated 'm' presses replace each other until ENTER.
				valmut(1);
				adjustToFit();
				addHistoryEntry(true);
				restartCalculation();
			}
		}

		else if( c == KeyEvent.VK_ENTER ) {
			// Confirms the current entry, so the next 'm' or 't' adds a new entry instead of
			// replacing it.
			history.get(historyPos).ghost = false;
		}

		else if( c == KeyEvent.VK_PAGE_DOWN ) {
			loaded = null;
			historyBack();
		}

		else if( c == KeyEvent.VK_PAGE_UP ) {
			loaded = null;
			historyForward();
		}
		
		else if( c == KeyEvent.VK_LEFT ) {
			boolean b = haltCalculatorThread();
			loaded = null;
			// Moves the fractal by 0.1 in fractal coordinates; the other arrow keys do the same on
			// their axis.
			if(b) shift(mats, -0.1f, 0);
			if(b) eng.setFunctions(mats);
			if(b) addHistoryEntry();
			if(b) restartCalculation();
		}
		
		else if( c == KeyEvent.VK_RIGHT ) {
			loaded = null;
			boolean b = haltCalculatorThread();
			if(b) shift(mats, +0.1f, 0);
			if(b) eng.setFunctions(mats);
			if(b) addHistoryEntry();
			if(b) restartCalculation();
		}
		
		else if( c == KeyEvent.VK_UP ) {
			loaded = null;
			boolean b = haltCalculatorThread();
			if(b) shift(mats, 0, -0.1f);
			if(b) eng.setFunctions(mats);
			if(b) addHistoryEntry();
			if(b) restartCalculation();
		}
		
		else if( c == KeyEvent.VK_DOWN ) {
			loaded = null;
			boolean b = haltCalculatorThread();
			if(b) shift(mats, 0, +0.1f);
			if(b) eng.setFunctions(mats);
			if(b) addHistoryEntry();
			if(b) restartCalculation();
		}

		else if( ch == 'c' ) {
			loaded = null;
			boolean b = haltCalculatorThread();
			// Colors change even when halt returned false; only the history entry and the restart
			// depend on it.
			randomColors();
			
			if(b) addHistoryEntry();
			if(b) restartCalculation();
		}
		
		else if( ch == 'C' ) {
			loaded = null;
			boolean b = haltCalculatorThread();
			betterColors();
			if(b) addHistoryEntry();
			if(b) restartCalculation();
		}

		else if( ch == 'i' ) {
			haltCalculatorThread();
			// Infinite calculation without progressive painting; calculate renders after each pass
			// until cancelled.
			new Thread() {
				public void run() {
					calculate(true, false);
				}
			}.start();
			
		}
		else if( ch == 'd' ) {
			printData();
		}
		else if( ch == 'f' ) {
			boolean b = haltCalculatorThread();
			// 'f' paints progressively in four passes; 'F' runs one large pass and renders at the
			// end.
			if(b) startCalculation(false, true);
		}
		else if( ch == 'F' ) {
			boolean b = haltCalculatorThread();
			if( b ) {
				startCalculation(false, false);
			}
		}

		else if( c == KeyEvent.VK_ESCAPE ) {
			haltCalculatorThread();
		}
		
		else if( ch == 'R' ) {
			if( loaded == null ) {
				out.println(Translator.t("Aktuelles Fraktal ist nicht aus Textdatei geladen"));
				return;
			}
			String nam;
			nam = loaded.getName();
			// Only files named textNNNNN.txt qualify; e.g. text00012.txt writes color00012.png in
			// the same directory.
			if( !nam.startsWith("text") ) return;
			if( !nam.endsWith(".txt") ) return;
			nam = "color"+nam.substring(4, nam.length()-4)+".png";
			render(buffer, gamma, vibrancy);
			try {
				ImageIO.write(cut(buffer), "png", new File(loaded.getParent(), nam));
				out.println(Translator.t("Re-saved image")+": "+nam);
			} 
			catch (IOException e) { e.printStackTrace(); }
		}
		
		else if( ch == 'D' ) {
			try {
				// If every index is taken this is -1, pad throws, and the catch prints the data to
				// the console instead.
				int i = getMinFileIndex();
				render(buffer, gamma, vibrancy);
				ImageIO.write(cut(buffer), "png",
						new File(imgDir, "color"+pad(i, 5)+".png"));
				// Setting loaded here lets a later 'R' rewrite this image.
				PrintStream pw = new PrintStream(new FileOutputStream((loaded = new File(imgDir, "text"+pad(i, 5)+".txt"))));
				printData(new TextAreaPrinter(null, pw));
				pw.close();
				out.println(Translator.t("Saved as")+" "+pad(i, 5));
			} catch(Exception x) {
				x.printStackTrace();
				out.println(Translator.t("Could not save. Here are the data:"));
				printData(out);
			}
		}
		
		else if( ch == 's' ) {
			try {
				render(buffer, gamma, vibrancy);
				ImageIO.write(cut(buffer), "png",
						new File(codebase, "IFS"+(int)(Math.random()*100000)+".png"));
			} catch(Exception x) {
				x.printStackTrace();
			}
		}
		
		else if( c == KeyEvent.VK_F1 ) {
			boolean b = haltCalculatorThread();
			doAntiAlias = !doAntiAlias;
			out.println(Translator.t("Antialiasing is now")+": "+(doAntiAlias?Translator.t("ON"):Translator.t("OFF")));
			if(b) addHistoryEntry();
			if(b) restartCalculation();
		}
		
		else if( c == KeyEvent.VK_F3 ) {
			smartRender = !smartRender;
			out.println(Translator.t("Smart render is now")+": "+(smartRender?Translator.t("ON"):Translator.t("OFF")));
			render(buffer, gamma, vibrancy);
		}
		
		else if( c == KeyEvent.VK_F4 ) {
			// Re-renders with the other depth without recalculating.
			smartRenderDepth = 2-smartRenderDepth;
			render(buffer, gamma, vibrancy);
		}
		
		else if( ch == '@' ) {
			haltCalculatorThread();
			try {
				// Animates current, pos-2, pos-1 and back to current: 3 transitions of 80 frames.
				// historyPos below 2 makes get throw, which the dialog reports.
				makeMovie(80, 100000, 
						history.get(historyPos), history.get(historyPos-2), history.get(historyPos-1), history.get(historyPos));
			} catch( IndexOutOfBoundsException x ) {
				JOptionPane.showMessageDialog(this, Translator.t("Mindestens 3 Fraktale im Verlauf ben\u00f6tigt"));
			}
			
		}
	}
	
	/**
	 * Renders on its own JEngine sized to the current raster, so the main engine is left alone.
	 * One thread renders all frames once with points iterations and mirrors them into the main
	 * view, then opens the animation window. A second thread then re-renders every frame in place
	 * with increasingly more points. Closing the animation window interrupts that refinement
	 * thread.
	 */
	protected void makeMovie(final int framesPerTransition, final int points, final HistoryEntry ... keys) {
		final Engine eng = new JEngine();
		final int wx = twidth, wy = height;
		eng.setAccuSize(wx, wy);
		eng.setBufferSize(wx, wy);
		final BufferedImage []frames = new BufferedImage[(keys.length-1)*framesPerTransition];
		final Thread t = new Thread() {
			public void run() {
				for( int it : new int[] {
				points+1000000, points+10000000, points+40000000, points+320000000
				} ) {
					makeMovie(framesPerTransition, it, eng, wx, wy, false, frames, keys);
					if( interrupted() ) return;
				}
			}
		};
		
		new Thread() {
			public void run() {
				makeMovie(framesPerTransition, points, eng, wx, wy, true, frames, keys);
				Window jf = displayAnimation(frames);
				WindowAdapter closer = new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						t.interrupt();
					}
				};
				jf.addWindowListener(closer);
				t.start();
				try {
					t.join();
				} catch( InterruptedException e ) {
				}
				jf.removeWindowListener(closer);
			}
		}.start();
		
	}


	/**
	 * Cycles through frames every 50 ms while the window is visible, reading the shared array each
	 * tick so refined frames appear as they are replaced. An interrupt during sleep is set again,
	 * so the loop condition ends the thread.
	 */
	private JFrame displayAnimation(final BufferedImage[] frames) {
		final JFrame aniFrame = new JFrame();
		aniFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		final JLabel disp = new JLabel(new ImageIcon(frames[0]));
		aniFrame.add(disp);
		aniFrame.pack();
		aniFrame.setVisible(true);
		new Thread() {
			public void run() {
				int i = 0;
				while( aniFrame.isVisible() && !Thread.interrupted()) {
					disp.setIcon(new ImageIcon(frames[i]));
					disp.repaint();
					try { Thread.sleep(50); } catch( InterruptedException e ) { interrupt(); }
					i++;
					if( i >= frames.length )
						i = 0;
					out.println(""+aniFrame.isValid()+" "+aniFrame.isVisible());
				}
			}
		}.start();
		return aniFrame;
	}
	
	/**
	 * Interpolates on a log scale, e.g. from 1 to 4 at alpha 0.5 gives 2; both values must be
	 * positive for the logarithms.
	 */
	private static float expInterpolate(float from, float to, float alpha) {
		return (float) Math.exp((1-alpha)*Math.log(from)
				+alpha*Math.log(to));
	}
	
	private void render(BufferedImage buffer, float gamma, float vibrancy) {
		render(eng, buffer, gamma, vibrancy);
		repaint();
	}

	private void render(Engine eng, BufferedImage buffer, float gamma, float vibrancy) {

		// Locking the engine keeps gamma, vibrancy and rendering together with respect to other
		// renders locked on the same engine.
		synchronized( eng ) {
			eng.setGamma(gamma);
			eng.setVibrancy(vibrancy);
			if( !smartRender )
				eng.render();
			else
				eng.smart_render(1, smartRenderDepth);
		}
		
		// The engine's image is converted with createImage and then copied into the target buffer.
		Image im = createImage(eng.getImage().getMIS());
		Graphics2D g = buffer.createGraphics();
		g.drawImage(im, 0, 0, null);
	}
		

	/**
	 * For each pair of consecutive keys, renders framesPerTransition frames into frames, with f
	 * counting frames across all transitions. Transformations, palette and vibrancy are
	 * interpolated linearly by alpha; gamma is interpolated geometrically.
	 */
	private void makeMovie(final int framesPerTransition, 
			final int points, final Engine eng,
			final int wx, final int wy, final boolean disprev,
			final BufferedImage[] frames, HistoryEntry...keys) {
		Image im;
		Graphics2D g;
		HistoryEntry last = keys[0];
		int f = 0;
		for( int i = 1; i < keys.length; i++ ) {
			final HistoryEntry curr = keys[i];
			final int rotRot = 0, scaxisRot = 0;
				for( int j = 0; j < framesPerTransition; j++, f++ ) {
					// Stops when the main window is hidden or the thread is interrupted; the
					// interrupt flag is set again so the caller's interrupted() check sees it.
					if( !this.isVisible() ) return;
					if( Thread.interrupted() ) {
						Thread.currentThread().interrupt();
						return;
					}
					float alpha = (float)j/framesPerTransition;
					// Cosine easing: j = 0 gives alpha 0, the midpoint gives 0.5, and values near
					// the end approach 1. The next transition starts exactly at curr.
					alpha = (float) (0.5*(Math.cos((1-alpha)*Math.PI)+1));
					// Frames are created lazily under a lock, because the refinement pass reuses
					// the same array.
					synchronized( frames ) {
						if( frames[f] == null )
						frames[f] = new BufferedImage(wx, wy, BufferedImage.TYPE_INT_RGB);
					}
					Transformation []mats = new Transformation[last.mats.length];
					for( int k = 0; k < mats.length; k++ ) {
						mats[k] = Transformation.interpolate(last.mats[k], curr.mats[k], alpha, rotRot, scaxisRot);
					}
					eng.setFunctions(mats);
					float igamma = expInterpolate(last.gamma, curr.gamma, alpha);
					float ivibrancy = last.vibrancy*(1-alpha)+curr.vibrancy*alpha;
					Palette ipal = Palette.interpolate(last.pal, curr.pal, alpha);
					eng.setGamma(igamma);
					eng.setVibrancy(ivibrancy);
					eng.setPalette(ipal);
					// Every frame uses the same seed, so each starts from the same random
					// sequence.
					eng.setSeed(324234L);
					eng.setCalculationMode(Engine.CalculationMode.CHAOS_BLIND);
					// 20 CHAOS_BLIND iterations from the first fixed point run before the
					// accumulator is cleared and CHAOS iterations are counted.
					eng.initializeValue(mats[0].getFixX(), mats[0].getFixY(), mats[0].color);
					eng.doIterations(20);
					eng.setCalculationMode(Engine.CalculationMode.CHAOS);
					eng.clearAccu();
					eng.doIterations(points);
					eng.render();
					im = createImage(eng.getImage().getMIS());
					g = frames[f].createGraphics();
					g.drawImage(im, 0, 0, null);
					if( disprev ) {
						g = buffer.createGraphics();
						g.drawImage(im, 0, 0, null);
						repaint();
					}
				}
			last = curr;
		}
	}

	/**
	 * Returns the first index from 1 to 99999 that no unpadded or 5-digit padded file name in
	 * imgDir uses; -1 if all are taken.
	 */
	public int getMinFileIndex() {
		for( int i = 1; i < 100000; i++ ) {
			if( 
				!new File(imgDir, "alpha"+i+".png").exists() &&
				!new File(imgDir, "color"+i+".png").exists() &&
				!new File(imgDir, "text"+i+".txt").exists() &&
				!new File(imgDir, "color"+pad(i, 5)+".png").exists() &&
				!new File(imgDir, "text"+pad(i, 5)+".txt").exists()
			) return i;	
		}
		return -1;
	}
	
	/**
	 * Left-pads with zeros, e.g. pad(42, 5) gives "00042"; longer numbers stay as they are.
	 */
	private String pad(int i, int digits) {
		if( i < 0 ) throw new IllegalArgumentException();
		String s = ""+i;
		while( s.length() < digits )
			s = "0"+s;
		return s;
	}

	/**
	 * Each chosen file is parsed in order, and each adds a history entry, so the last file becomes
	 * current and stays in loaded. If the chooser throws, sel stays null and a text dialog for
	 * pasted data is shown instead. Cancelling the chooser or the dialog returns with nothing
	 * changed.
	 */
	public void restore() {
		haltCalculatorThread();
		File []sel = null;
		try {
			JFileChooser jfc = new JFileChooser(codebase);
			jfc.setMultiSelectionEnabled(true);
			int rv = jfc.showOpenDialog(this);
			if( rv != JFileChooser.APPROVE_OPTION ) return;
			sel = jfc.getSelectedFiles();
		} catch( Exception e ) {
			e.printStackTrace();
		}
		if( sel != null ) {
			for( File f : sel ) {
				loaded = f;
				FileReader fr = null;
				try {
					fr = new FileReader(f);
					restore(fr);
				} catch(Exception x) {
					x.printStackTrace();
					out.println(x.toString());
				} finally {
					try { if(fr != null) fr.close(); } catch( Exception e ) { }
				}
			}
		} else {
			JTextArea area = new JTextArea(10, 80);
			JPanel p = new JPanel(new BorderLayout());
			p.add(new JScrollPane(area), BorderLayout.CENTER);
			p.add(new JLabel(Translator.t("Fraktaldaten eingeben")+":"), BorderLayout.NORTH);
			area.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					processEvent(e);
				}
				public void mouseReleased(MouseEvent e) {
					processEvent(e);
				}
				public void processEvent(MouseEvent e) {
					if( e.isPopupTrigger() ) {
						area.requestFocus();
						JPopupMenu menu = new JPopupMenu();
						// Reuses the text area's own paste action for the right-click menu.
						JMenuItem paste = new JMenuItem(area.getActionMap().get("paste-from-clipboard"));
						paste.setText(Translator.t("Paste"));
						menu.add(paste);
						menu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			});
			int opt = JOptionPane.showOptionDialog(this, p, Translator.t("Fraktaldaten eingeben"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
			if( opt == JOptionPane.CANCEL_OPTION ) return;
			StringReader sr = new StringReader(area.getText());
			try {
			 	restore(sr);
			} catch(Exception x) {
				x.printStackTrace();
				out.println(x.toString());
			}
		}
		// restore(Reader) only sets fields, so the palette and functions are pushed to the engine
		// here.
		applyPal();
		eng.setFunctions(mats);
		restartCalculation();
	}

	/**
	 * Reads the format printData writes: after "Transformations:" each line is a transformation,
	 * after a line containing "Palette" each line is palette data. Gamma= and Vibrancy= lines are
	 * recognised in any state and default to 1. Any runtime error is rethrown as a syntax error.
	 */
	public void restore(Reader fr) throws IOException {
		/* try to read back */
		try {
			BufferedReader br = new BufferedReader(fr);
			ArrayList<Transformation> matl = new ArrayList<Transformation>();
			ArrayList<String> pall = new ArrayList<String>();
			String line;
			int state = 0;
			vibrancy = 1;
			gamma = 1;
			while( (line = br.readLine()) != null ) {
				if( line.length() == 0) continue;
				if( line.equals("Transformations:") ) state = 1; else
				if( line.startsWith("Gamma=")) {
					// Gamma and vibrancy are set while reading, so they are already changed if
					// parsing fails later; mats and pal change only after every line has parsed.
					gamma = Float.parseFloat(line.substring(line.indexOf('=')+1));
				} else
				if( line.startsWith("Vibrancy=")) {
					vibrancy = Float.parseFloat(line.substring(line.indexOf('=')+1));
				} else
				if( line.indexOf("Palette") != -1)
				{
					state = 2;
				}
				else if( state == 1 ) {
					matl.add(Transformation.restore(line));
				}
				else if (state == 2) {
					pall.add(line);
				}
				
			}
			// Data without transformations is rejected before any state is replaced.
			if( matl.isEmpty() ) throw new IllegalArgumentException("no transformations");
			pal = Palette.restore(pall);
			mats = matl.toArray(new Transformation[matl.size()]);
			addHistoryEntry();
		} catch( RuntimeException e ) {
			throw new IllegalArgumentException(Translator.t("Syntax error"), e);
		}
	}

	void printHelp() {
		out.println(Translator.t(":helpmessage"));
	}

	void printData() {
		printData(out);
	}

	/**
	 * Halts any running calculation first, because calculate throws if another calculator thread
	 * is still registered.
	 */
	public void startCalculation(final boolean infinite, final boolean repaint) {
		haltCalculatorThread();
		new Thread() {
			public void run() {
				calculate(infinite, repaint);
			}
		}.start();
	}

	void calculate(boolean infinite, final boolean repaint) {
		try {
			// Registers the current thread as calcer and clears cancel, under sync, so
			// haltCalculatorThread can find and join it.
			synchronized( sync ) {
				if( calcer != null ) {
					// assert: sync used in every place where calcer references are changed
					throw new RuntimeException("Two calculation coordinator threads!");
				}
				
				calcer = Thread.currentThread();
				cancel = false;
			}
			
			while( !cancel ) {
				
				doIterations(repaint);
				
				// A finite run does one doIterations pass; an infinite one renders after each pass
				// until cancel is set.
				if(!infinite) break;
				render(buffer, gamma, vibrancy);
			}
			render(buffer, gamma, vibrancy);
		} finally {
			// Clearing calcer lets the next calculation start, including after an exception.
			synchronized( sync ) {
				calcer = null;
			}
		}
	}
	

	/**
	 * Writes the text form that restore(Reader) reads back.
	 */
	void printData(TextAreaPrinter pw) {
		pw.println("Transformations:");
		for( int i = 0; i < mats.length; i++ )
			pw.println(mats[i]);
		pw.println("Palette:");
		pw.println(pal);
		pw.println("Gamma="+gamma);
		pw.println("Vibrancy="+vibrancy);
	}

	static int max( int first, int second ) {
		return first > second ? first : second;
	}

	/**
	 * Makes a new 8-entry palette and shuffles copies of the transformations, while slot i keeps
	 * its old color. Colors therefore move to different transformations; with colors 0, 0.5, 1 the
	 * values stay in slot order but the maps change.
	 */
	public void randomColors() {
		pal = Palette.create(8);
		if( mats != null ) {
			Transformation[] nm = mats.clone();
			Collections.shuffle(Arrays.asList(nm));
			for( int i = 0; i < nm.length; i++ ) {
				nm[i] = nm[i].copy();
				nm[i].setColor(mats[i].getColor());
			}
			mats = nm;
			eng.setFunctions(mats);
		}
		applyPal();
	}

	void betterColors() {
		pal.optimize();
		applyPal();
	}

	void applyPal() {
		eng.setPalette(pal);
	}

	/**
	 * Mutates one random transformation. With factor 1, each scale is multiplied by e^u for u in
	 * [-0.1, 0.1), about 0.905 to 1.105. Rotation, scale axis and fixed point move by up to ±0.05.
	 * The fixed point is read before setTo and reapplied after it.
	 */
	public void valmut(double factor) {
		int i = (int)(Math.random()*mats.length);
		Transformation mat = mats[i];
		final float
			newScx = mat.getScaleX()*(float)Math.exp((Math.random()-0.5)*0.2*factor),
			newScy = mat.getScaleY()*(float)Math.exp((Math.random()-0.5)*0.2*factor),
			fixX = mat.getFixX() + (float)((Math.random()-0.5)*0.1f*factor),
			fixY = mat.getFixY() + (float)((Math.random()-0.5)*0.1f*factor);
		mat.setTo(
				mat.getRotation()+(float)((Math.random()-0.5)*0.1f*factor),
				mat.getScaleAxis()+(float)((Math.random()-0.5)*0.1f*factor),
				newScx, newScy);
		mat.setFixedPoint(fixX, fixY);
		eng.setFunctions(mats);
	}

	/**
	 * Resets gamma and vibrancy, then makes new random transformations. Each pair of scales is
	 * pulled 90% toward its mean, e.g. 0.4 and 0.8 become 0.58 and 0.62. Offsets are in [-0.25,
	 * 0.25), and color values i/(n-1) spread 0, 0.5, 1 for three maps.
	 */
	public void randomize() {
		vibrancy = 1;
		gamma = 1;
		for( int i = 0; i < mats.length; i++ ) {
			float scax = (float)(Math.random()*scaRange+minSca);
			float scay = (float)(Math.random()*scaRange+minSca);
			float scavg = (scax+scay)/2;
			scax = scax*.1f + scavg*.9f;
			scay = scay*.1f + scavg*.9f;
			mats[i] = Transformation.create( (float)(Math.random()*2*Math.PI), (float)(Math.random()*2*Math.PI),
					scax, scay,
					(float)(Math.random()-0.5)*0.5f,
					(float)(Math.random()-0.5)*0.5f,
					(float)i/(mats.length-1));
		}
		randomColors();
		eng.setFunctions(mats);
	}

	/**
	 * Takes the bounding box of an approximate hull of the attractor and widens the shorter side
	 * to make it square. It then shifts the center to the origin and scales the side to 1.95. E.g.
	 * x in [-0.2, 0.6] and y in [0, 0.4] become a box with side 0.8 centered at (0.2, 0.2), and
	 * the factor is 1.95/0.8 = 2.4375.
	 */
	public void adjustToFit() {
		Set<Point> chull = makeHull(20);
		
		float minX = 1000, maxX = -1000,
			minY = 1000, maxY = -1000;
		
		for( Point p : chull ) {
			if( p.x > maxX )
				maxX = p.x;
			if( p.y > maxY )
				maxY = p.y;
			if( p.x < minX )
				minX = p.x;
			if( p.y < minY )
				minY = p.y;
		}
		
		float lengthX = maxX - minX, lengthY = maxY - minY;
		if( lengthX > lengthY ) {
			minY -= (lengthX-lengthY)/2;
			maxY += (lengthX-lengthY)/2;
			lengthY = lengthX;
		} else if( lengthX < lengthY ) {
			minX -= (lengthY-lengthX)/2;
			maxX += (lengthY-lengthX)/2;
			lengthX = lengthY;
		}
		
		float centerX = (minX+maxX)/2, centerY = (minY+maxY)/2;
		
		shift(mats, -centerX, -centerY);
		
		float factor = 1.95f/lengthX;
		
		scale(mats, factor);
		
		eng.setFunctions(mats);
	}
	
	/**
	 * Starts from the fixed points, then repeats iter times: reduce to the convex hull, map the
	 * hull through every transformation into t, and continue from those images. The xyComparator
	 * sets drop duplicate points. A final hull is returned.
	 */
	public Set<Point> makeHull(int iter) {
		TreeSet<Point> r = new TreeSet<Point>(Point.xyComparator);
		TreeSet<Point> t = new TreeSet<Point>(Point.xyComparator);
		
		for( int i = 0; i < mats.length; i++ ) {
			Point p = new Point();
			p.x = mats[i].getFixX();
			p.y = mats[i].getFixY();
			r.add(p);
		}
		for( int it = 0; it < iter; it++ ) {
			List<Point> chull = ConvexHull.makeCHull(r);
			r.clear();
			r.addAll(chull);
			t.clear();
			for( int i = 0; i < mats.length; i++ ) {
				mats[i].transformCopy(r, t);
			}
			r.clear();
			r.addAll(t);
		}
		
		List<Point> chull = ConvexHull.makeCHull(r);
		r.clear();
		r.addAll(chull);
		
		return r;
	}
	
	/**
	 * The engine is resized before the new buffer is created; the label update runs on the Swing
	 * event thread, or is queued there when called from another thread.
	 */
	public void setRasterSize(int wh) {
		height = wh;
		twidth = wh;
		
		toSave = null;
		buffer = null;
		eng.setAccuSize(wh, wh);
		eng.setBufferSize(wh, wh);
		buffer = new BufferedImage(twidth, height, BufferedImage.TYPE_INT_RGB);
		
		Runnable swingstuff = new Runnable() {
			public void run() {
				displayLabel.setIcon(null);
				displayLabel.setIcon(new ImageIcon(buffer));
				validate();
				pack();
			}
		};
		
		if( SwingUtilities.isEventDispatchThread() ) {
			swingstuff.run();
		} else {
			SwingUtilities.invokeLater(swingstuff);
		}
		
	}

	/**
	 * The accumulator is cleared in any case, but a new calculation starts only if this thread
	 * owns the stop.
	 */
	public void restartCalculation() {
		boolean b = haltCalculatorThread();
		eng.clearAccu();
		if(b) startCalculation(false, true);
	}

	/**
	 * Raises cancel and waits for the calculator thread to finish. The result is true when no
	 * calculation was running or this thread was the last to request the stop. It is false when
	 * another thread requested a stop while this one waited, and that thread then decides whether
	 * to restart.
	 */
	public boolean haltCalculatorThread() {
		eng.pause();
		Thread localc;
		synchronized(sync) {
			localc = calcer;
			if( localc == null ) return true;
			lastStopper = Thread.currentThread();
			cancel = true;
		}
		try {
			localc.join();
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		boolean r;
		synchronized(sync) {
			cancel = false; // do NOT cancel the next calculation *unless* ANOTHER thread stopped it
			// restored again by current user of the sync-Object
			r = lastStopper == Thread.currentThread(); 
			if( r ) {
				lastStopper = null; // only me has been dealing with the stopping, so restore the lastStopper
			}
		}
		
		return r; // successful, until overtaken
	}
	
	public void doIterations(boolean paint) {
		// 20 blind iterations from the first transformation's fixed point run before the plotting
		// mode is set.
		eng.setCalculationMode(Engine.CalculationMode.CHAOS_BLIND);
		eng.initializeValue(mats[0].getFixX(), mats[0].getFixY(), mats[0].color);
		eng.doIterations(20);
		eng.setCalculationMode(doAntiAlias ? Engine.CalculationMode.CHAOS_AA : Engine.CalculationMode.CHAOS);
		
		if(paint) {
			// Painted runs use passes of 10, 20, 30 and 40 million iterations, rendering after
			// each and stopping early on cancel; unpainted runs do one pass of 1.1 billion.
			for( int j = 1; j < 5 && !cancel ; j++ ) {
				eng.doIterations(10000000*j);
				if(paint) {
					render(buffer, gamma, vibrancy);
					repaint();
				}
			}
		} else {
			eng.doIterations(1100000000);
		}
	}

	/**
	 * Advances historyPos and appends or overwrites there. Beyond 1000 entries the oldest are
	 * dropped and the position shifts down. The slot after the new entry is set to null so
	 * historyForward stops there; e.g. with 5 entries at position 1, the new entry goes to slot 2
	 * and slot 3 becomes null.
	 */
	private void addHistoryEntry(HistoryEntry he) {
		if( ++historyPos >= history.size() ) {
			history.add(he);
		} else {
			history.set(historyPos, he);
		}
		while( history.size() > 1000 ) {
			historyPos--;
			history.remove(0);
		}
		if( historyPos+1 < history.size() ) {
			history.set(historyPos+1, null);
		}
	}
	
	public void addHistoryEntry() {
		addHistoryEntry(new HistoryEntry(mats, pal, gamma, vibrancy));
	}
	
	public void addHistoryEntry(boolean ghost) {
		addHistoryEntry(new HistoryEntry(mats, pal, gamma, vibrancy, ghost));
	}

	/**
	 * Deep snapshot of one state: the constructor copies the transformations and palette, and set
	 * copies them again into the window, so later edits never reach the stored entry. ghost marks
	 * a tentative entry that the next 'm' or 't' replaces.
	 */
	class HistoryEntry {
		Transformation[] mats;
		Palette pal;
		float gamma;
		float vibrancy;
		
		boolean ghost = false;
		
		public HistoryEntry(Transformation[] mats_, Palette pal_, float gamma_, float vibrancy_, boolean ghost_) {
			this(mats_, pal_, gamma_, vibrancy_);
			ghost = ghost_;
		}
		
		public HistoryEntry(Transformation[] mats_, Palette pal_, float gamma_, float vibrancy_) {
			mats = new Transformation[mats_.length];
			for( int i = 0; i < mats.length; i++ ) mats[i] = mats_[i].copy();
			pal = pal_.copy();
			gamma = gamma_;
			vibrancy = vibrancy_;
		}
		
		public void set() {
			Fine.this.mats = new Transformation[mats.length];
			for( int i = 0; i < mats.length; i++ ) Fine.this.mats[i] = mats[i].copy();
			Fine.this.pal = pal.copy();
			Fine.this.applyPal();
			Fine.this.eng.setFunctions(mats);
			
			Fine.this.gamma = gamma;
			Fine.this.vibrancy = vibrancy;
			Fine.this.eng.setGamma(gamma);
			Fine.this.eng.setVibrancy(vibrancy);
			
		}
	}
	/**
	 * Beeps at the first entry; otherwise loads the previous entry and restarts if this thread
	 * owns the stop.
	 */
	public void historyBack() {
		if( historyPos > 0 ) {
			historyPos--;
			setToHistoryTop(true);
		}
		else {
			getToolkit().beep();
		}
	}
	
	/**
	 * Does nothing for a confirmed entry. Steps back without restarting, because the caller
	 * restarts after its own change.
	 */
	public void historyBackIfGhost() {
		if( !history.get(historyPos).ghost ) return; 
		if( historyPos > 0 ) {
			historyPos--;
			setToHistoryTop(false);
		}
		else {
			getToolkit().beep();
		}
	}
	
	/**
	 * Moves forward only up to the null marker that addHistoryEntry leaves after the newest entry.
	 */
	public void historyForward() {
		if( historyPos+1 < history.size() && history.get(historyPos+1) != null ) {
			historyPos++;
			setToHistoryTop(true);
		}
		else {
			getToolkit().beep();
		}
	}
	
	public void setToHistoryTop(boolean b) {
		// The restart also requires that this thread owns the stop.
		b &= haltCalculatorThread();
		HistoryEntry top = history.get(historyPos);
		top.set();
		if( b )
			restartCalculation();
	}
	
	/**
	 * With no arguments the GUI starts; otherwise the arguments go to the compute node client.
	 */
	public static void main(String []argv) throws Exception {
		if( argv.length == 0 )
			main();
		else
			ComputeNodeClient.main(argv);
	}
	
	public static void main() throws Exception {
		Fine f = new Fine();
		GuiControls gui = new GuiControls(f);
		// Messages printed before this, such as in the constructor, go to the initial printer.
		out = new TextAreaPrinter(gui.getConsole(), System.out);
		f.pack();
		f.setLocation(0, 0);
		gui.pack();
		// Places the controls window directly to the right of the view.
		gui.setLocation(f.getWidth(), 0);
		gui.setVisible(true);
		gui.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.setVisible(true);
		f.startCalculation(false, true);
	}

	static void scale(Transformation[] mats, float factor) {
		for( int i = 0; i < mats.length; i++ ) {
			mats[i].scale(factor);
		}
	}

	static void shift(Transformation[] mats, float x, float y) {
		for( int i = 0; i < mats.length; i++ ) {
			mats[i].shift(x, y);
		}
	}

	/**
	 * Crops to the bounding box of pixels whose RGB bits are not all zero. For an all-black
	 * 600x600 image, min stays 599 and max 0, so max is raised to min and a 1x1 image at (599,
	 * 599) is returned.
	 */
	BufferedImage cut(BufferedImage bim) {
		int maxX = 0, maxY = 0, minX = bim.getWidth()-1, minY = bim.getHeight()-1;
				
		for( int i = 0; i < bim.getWidth(); i++ ) {
			for( int j = 0; j < bim.getHeight(); j++ ) {
				if( (bim.getRGB(i, j)&0xffffff) != 0 ) {
					if( i > maxX ) maxX = i;
					if( j > maxY ) maxY = j;
					if( i < minX ) minX = i;
					if( j < minY ) minY = j;
				} 
			}
		}
		
		if( maxX < minX ) maxX = minX;
		if( maxY < minY ) maxY = minY;
		return bim.getSubimage(minX, minY, maxX-minX+1, maxY-minY+1);
	}

	public void newFractal() {
		loaded = null;
		// Replaces the fractal only when this thread owns the stop.
		boolean b = haltCalculatorThread();
		
		if(b) {
			randomize();
			adjustToFit();
			addHistoryEntry();
			restartCalculation();
		}
	}

	/**
	 * Returns null when no candidate exists.
	 */
	static File firstExisting(File ... candidates) {
		for( int i = 0; i < candidates.length; i++ ) {
			if( candidates[i].exists() )
				return candidates[i];
		}
		return null;
	}
	
}
