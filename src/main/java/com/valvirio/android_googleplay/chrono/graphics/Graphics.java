/*
 * Draws 2D graphics with OpenGL ES 2.0 into the EGL window surface and into framebuffer-backed
 * targets, with one Graphics object per framebuffer. initialize builds the EGL context, shader
 * programs, fonts and the screen Graphics, then probes the driver; releaseAll undoes that, and
 * swapAndCapture ends each frame. Image quads and points are queued in static buffers tagged with
 * their owning Graphics, and every other kind of draw flushes both queues before binding its own
 * framebuffer through applyFramebuffer. GL blend, stencil, depth, texture, attribute and program
 * state is mirrored in static caches so GL is called only on change, which holds only while these
 * helpers are the sole path that changes that state. Per-object colour, translation, clip, colour
 * mode and render state reach GL whenever that object's framebuffer is bound.
 */
package com.valvirio.android_googleplay.chrono.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.view.SurfaceHolder;

import com.valvirio.android_googleplay.chrono.ResourceLoader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Each instance draws into one framebuffer: id 0 with no texture for the window surface made by
 * initialize, or a nonzero framebuffer id with its texture id for an offscreen target. Instance
 * fields describe the target and its drawing settings, while static fields hold the single GL
 * context's state and the shared draw queues.
 */
public class Graphics {
    /**
     * Static mirrors of GL stencil, colour-mask and depth state, compared by applyGlState so GL is
     * called only when a value changes. They stay correct only while every such GL call goes
     * through these helpers.
     */
    private static boolean stencilTestOn;
    private static boolean colorMaskOn;
    private static int cachedStencilFunc;
    private static int cachedStencilOp;
    private static boolean cachedDepthTest;
    private static boolean cachedDepthMask;
    private static int cachedDepthFunc;
    /**
     * Queued image quads, nine shorts each: destination x, y, width, height, source x, y, width,
     * height, and the blendMode orientation value. 900 shorts hold maxBatchSize (100) entries, and
     * every entry in the queue shares batchTexture and batchOwner.
     */
    private static short[] batchVertices;
    private static int batchCount;
    private static RenderTarget batchTexture;
    private static Graphics batchOwner;
    /**
     * Scratch for expanded quads: 8 position shorts, 8 texture-coordinate shorts and 6 indices per
     * quad, so 800, 800 and 600 hold 100 quads, the size of both an image batch and a text chunk.
     */
    private static short[] positionScratch;
    private static short[] texCoordScratch;
    private static short[] indexScratch;
    private static ShortBuffer positionBuffer;
    private static ShortBuffer texCoordBuffer;
    private static ShortBuffer indexBuffer;
    /**
     * Pending GL_POINTS, all of one colour and one owner. pointVertices and pointBuffer are set to
     * alias positionScratch and positionBuffer, so the point queue and the image batch must never
     * both hold entries; addPoint flushes the batch and drawImageRegion flushes points before
     * queueing.
     */
    private static int pendingPointCount;
    private static Graphics pointOwner;
    private static int pointColor;
    private static short[] pointVertices;
    private static ShortBuffer pointBuffer;
    /**
     * Set to 0, 1 or 2 by the two 64x64 target probes in initialize and read back through
     * getInitStatus.
     */
    private static int initStatus;
    private static boolean hasStencilBuffer;
    private static boolean cachedBlendOn;
    private static int cachedBlendEquation;
    private static int cachedBlendFunc;
    private static int cachedBlendColor;
    /**
     * Results of the two drawing probes at the end of initialize; both stay false until it has
     * run.
     */
    private static boolean blendOpTestPassed = false;
    private static boolean stencilOpTestPassed = false;
    private static EGL10 egl = null;
    private static EGLDisplay eglDisplay = null;
    private static EGLConfig eglConfig = null;
    private static EGLContext eglContext = null;
    private static EGLSurface eglSurface = null;
    /**
     * The window-surface Graphics; initialize returns it unchanged on repeated calls until
     * releaseAll clears it.
     */
    private static Graphics instance = null;
    private static String[] extensions = null;
    private static ProgramCache programCache = null;
    private static BitmapFont[] fonts = null;
    /**
     * Direct, native-order buffers for single quads: 16 bytes hold four x,y short pairs.
     * floatBuffer takes 512 bytes, that is 128 floats, matching floatScratch.
     */
    private static ShortBuffer quadPosBuffer = null;
    private static ShortBuffer quadTexBuffer = null;
    private static FloatBuffer floatBuffer = null;
    private static int[] intScratch = null;
    private static float[] floatScratch = null;
    private static short[] shortScratch = null;
    /**
     * GL texture unit last made active and the texture bound on units 0 and 1; bindTexture skips
     * any call that matches these.
     */
    private static int boundTextureUnit = 0;
    private static int[] boundTextures = null;
    private static boolean[] enabledAttribArrays = null;
    /**
     * Framebuffer currently bound in GL; applyFramebuffer changes it and then reapplies the new
     * owner's viewport, scissor and render state.
     */
    private static int currentFramebuffer = 0;
    /**
     * -1 matches no program id, so the first draw after initialize always calls use().
     */
    private static int currentProgramId = -1;
    private static int maxBatchSize = 100;
    /**
     * Icon atlas used by drawString; it is stored once through setActiveTarget and disposed by
     * releaseAll.
     */
    private static RenderTarget activeRenderTarget = null;
    /**
     * ARGB colour and its channels scaled to 0..1 by setColor, which multiplies by 0.003921569,
     * that is 1/255.
     */
    private int color;
    private float redScale;
    private float greenScale;
    private float blueScale;
    private float alphaScale;
    /**
     * Orientation value 0-7 copied into each queued image quad. flushBatch turns it into a corner
     * order, and values above 3 swap the on-screen width and height.
     */
    private int blendMode;
    /**
     * Character indices and kinds (0-3) of icons found by extractIcons; the next drawText or
     * drawStringWithShadow consumes them and then clears both lists.
     */
    private ArrayList<Integer> iconPositions = new ArrayList<>();
    private ArrayList<Integer> iconTypes = new ArrayList<>();
    private int width;
    private int height;
    private int framebufferId;
    private int textureId;
    private int extraWidth;
    private int extraHeight;
    private TextStyle textStyle;
    /**
     * Offset added to the coordinates of every draw and to setClip.
     */
    private int translateX;
    private int translateY;
    /**
     * Set by setColorMode. Mode 0 with globalAlpha 255 makes each draw choose its own blend state;
     * any other combination relies on the blend fields below.
     */
    private int colorMode;
    private int globalAlpha;
    private int mixValue;
    /**
     * Blend setup chosen by setColorMode. The equation and the function each pack two 16-bit
     * values, which setBlendState splits.
     */
    private boolean blendEnabled;
    private int blendEquation;
    private int blendFunction;
    private int blendColorAlpha;
    /**
     * Render state chosen by setRenderState. applyGlState uses the stencil fields when a stencil
     * buffer exists and the depth fields otherwise; colorMaskEnabled is used in both cases.
     */
    private int renderStateIndex;
    private boolean stencilEnabled;
    private boolean colorMaskEnabled;
    private int stencilFunc;
    private int stencilOp;
    private boolean depthEnabled;
    private boolean depthMaskEnabled;
    private int depthFunc;
    /**
     * ignoreAlpha is raised only for the duration of drawRectIgnoringAlpha; textNoBlend turns
     * blending off for text.
     */
    private boolean ignoreAlpha;
    private boolean textNoBlend;
    private float clearRed;
    private float clearGreen;
    private float clearBlue;
    private float clearAlpha;
    /**
     * Clip in target pixels, with the translation already added when it was set; applyScissor
     * turns it into the GL scissor box.
     */
    private Rect clipRect;
    /**
     * Scale and offset pairs that map pixels to clip space, filled in by the constructor; the
     * flipped pair is shifted by half a pixel.
     */
    private float[] viewportTransform;
    private float[] viewportTransformFlipped;
    /**
     * When false, fillRect, drawImageRegion and the two text calls draw nothing. clearWith, or a
     * fillRect that covers the whole target, sets it back to true.
     */
    private boolean drawEnabled;
    /**
     * Colour that replaces image colour in flushBatch through the mask program; it applies only in
     * mode 0 at full global alpha to textures at full alpha.
     */
    private boolean overrideEnabled;
    private int overrideColor;

    /**
     * Window-surface form: framebuffer 0, no texture, no extra size.
     */
    private Graphics(int width, int height) {
        this(width, height, 0, 0, 0, 0);
    }

    /**
     * Starts with the same blend values that initialize writes into the blend cache, render state
     * 0, colour BLACK and a clip covering the whole target.
     */
    protected Graphics(int width, int height, int extraWidth, int extraHeight, int textureId, int framebufferId) {
        this.width = width;
        this.height = height;
        this.framebufferId = framebufferId;
        this.textureId = textureId;
        this.extraWidth = extraWidth;
        this.extraHeight = extraHeight;
        this.textStyle = new TextStyle();
        this.translateX = 0;
        this.translateY = 0;
        this.colorMode = 0;
        this.globalAlpha = 255;
        this.mixValue = 0;
        this.blendEnabled = false;
        this.blendEquation = -2147057658;
        this.blendFunction = 65536;
        this.blendColorAlpha = 0;
        this.renderStateIndex = 0;
        this.stencilEnabled = false;
        this.colorMaskEnabled = true;
        this.stencilFunc = GLES20.GL_ALWAYS;
        this.stencilOp = GLES20.GL_KEEP;
        this.depthEnabled = false;
        this.depthMaskEnabled = true;
        this.depthFunc = GLES20.GL_LEQUAL;
        this.ignoreAlpha = false;
        this.textNoBlend = false;
        this.clearRed = 0.0f;
        this.clearGreen = 0.0f;
        this.clearBlue = 0.0f;
        this.clearAlpha = 0.0f;
        this.clipRect = new Rect(this.translateX, this.translateY, this.translateX + width, this.translateY + height);
        this.viewportTransform = new float[4];
        this.viewportTransformFlipped = new float[4];
        this.drawEnabled = true;
        this.overrideEnabled = false;
        this.overrideColor = 0;
        // Runs after textStyle exists, so the style gets the colour too. color is still 0 here, so
        // BLACK differs from it and the channel scales are filled in.
        setColor(Color.BLACK);
        // The scale maps pixel x to x*2/w - 1 and pixel y to 1 - y*2/h, so y points down. For w =
        // 256, x 0 gives -1 and x 256 gives 1. The flipped offsets add 1/w and subtract 1/h, half
        // a pixel, so integer coordinates land on pixel centres for lines and points.
        float invWidth = 1.0f / this.width;
        float invHeight = 1.0f / this.height;
        float scaleX = 2.0f * invWidth;
        float scaleY = -2.0f * invHeight;
        this.viewportTransform[0] = scaleX;
        this.viewportTransform[1] = scaleY;
        this.viewportTransform[2] = -1.0f;
        this.viewportTransform[3] = 1.0f;
        this.viewportTransformFlipped[0] = scaleX;
        this.viewportTransformFlipped[1] = scaleY;
        this.viewportTransformFlipped[2] = invWidth - 1.0f;
        this.viewportTransformFlipped[3] = 1.0f - invHeight;
        // Viewport and scissor can be set only while this framebuffer is bound; otherwise
        // applyFramebuffer sets them when it is first bound.
        if (currentFramebuffer == this.framebufferId) {
            GLES20.glViewport(0, 0, this.width, this.height);
            applyScissor();
        }
        this.iconPositions.clear();
        this.iconTypes.clear();
    }

    /**
     * Packs an opaque ARGB colour from 0-255 channels.
     */
    public static int rgb(int red, int green, int blue) {
        return Color.rgb(red, green, blue);
    }

    /**
     * Argument order is red, green, blue, alpha, while Color.argb takes alpha first.
     */
    public static int rgba(int red, int green, int blue, int alpha) {
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Each failing EGL step returns false and leaves any handles already created in the statics,
     * where releaseEgl can find them. On success the context and window surface are current on the
     * calling thread.
     */
    private static boolean initEgl(SurfaceHolder surfaceHolder) {
        EGL10 egl10 = (EGL10) EGLContext.getEGL();
        egl = egl10;
        try {
            if ((eglDisplay = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)) == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            return false;
        }
        int[] version = new int[2];
        try {
            if (!egl10.eglInitialize(eglDisplay, version)) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            return false;
        }
        // Key/value pairs as named in logConfigAttribs: red, green and blue at least 4 each, and
        // EGL_OPENGL_ES2_BIT for the renderable type. The odd last entry ends the list.
        int[] configAttribs = {EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
        // The first eglChooseConfig call only counts the matching configs; the second fills an
        // array of that size.
        int[] configCount = new int[1];
        try {
            if (!egl10.eglChooseConfig(eglDisplay, configAttribs, null, 0, configCount)) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            return false;
        }
        int count = configCount[0];
        EGLConfig[] configs = new EGLConfig[count];
        try {
            if (!egl10.eglChooseConfig(eglDisplay, configAttribs, configs, count, configCount)) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            return false;
        }
        // Prefer a config without depth buffer or multisampling and with the largest green size below 8 bits.
        EGLConfig bestConfig = configs[0];
        int bestGreenSize = 0;
        // Green size must rise strictly, so among equal sizes the first config wins, and if none
        // qualifies configs[0] is kept. Example: four configs without depth or samples and with
        // green 8, 6, 6 and 5 select the first 6.
        for (EGLConfig config : configs) {
            if (getEglConfigAttrib(config, EGL10.EGL_DEPTH_SIZE, 0) == 0 && getEglConfigAttrib(config, EGL10.EGL_SAMPLES, 0) == 0) {
                int greenSize = getEglConfigAttrib(config, EGL10.EGL_GREEN_SIZE, 0);
                if (greenSize < 8 && greenSize > bestGreenSize) {
                    bestConfig = config;
                    bestGreenSize = greenSize;
                }
            }
        }
        eglConfig = bestConfig;
        logConfigAttribs(bestConfig);
        try {
            // Requests a GLES 2 context, creates a window surface on the holder, and makes both
            // current so the GLES20 calls that follow reach them.
            if ((eglContext = egl10.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE}))
                    == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException();
            }
            if ((eglSurface = egl10.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceHolder, null)) == EGL10.EGL_NO_SURFACE) {
                throw new RuntimeException();
            }
            if (!egl10.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            return false;
        }
        // Needs the context made current above; the extension string is split on whitespace.
        extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS).split("\\s");
        return true;
    }

    /**
     * Reads one attribute through intScratch, so intScratch must be allocated before initEgl runs;
     * any failure, thrown or reported, yields 0.
     */
    private static int getEglConfigAttrib(EGLConfig config, int attribute, int unused) {
        int result = 0;
        try {
            if (egl.eglGetConfigAttrib(eglDisplay, config, attribute, intScratch)) {
                result = intScratch[0];
            } else {
                throw new RuntimeException();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Ends a frame. Pending quads and points are drawn first so they reach the back buffer; the
     * screen is then read back if capturePixels is set, and the buffers are swapped. Returns null
     * unless capturePixels is true.
     */
    public static Bitmap swapAndCapture(boolean capturePixels) {
        Bitmap frontBuffer = null;
        flushBatch();
        flushPoints();
        if (capturePixels) {
            // Waits for GL to finish so the read sees every draw issued before it.
            GLES20.glFinish();
            int width = instance.width;
            int height = instance.height;
            frontBuffer = Bitmap.createBitmap(instance.getPixels(0, 0, width, height, null, 0), width, height, Bitmap.Config.ARGB_8888);
        }
        egl.eglSwapBuffers(eglDisplay, eglSurface);
        // Per-frame resets of the font and TextureBinder helpers, run after the swap.
        BitmapFont.clearAll();
        TextureBinder.reset();
        return frontBuffer;
    }

    /**
     * Setup runs in this order: scratch arrays, EGL, shader programs, buffers, the screen
     * Graphics, fixed GL state, queue and cache defaults, target probes, fonts, then two drawing
     * probes. Any failure returns null. Before instance exists only EGL is released, because
     * releaseAll returns at once while instance is null.
     */
    public static Graphics initialize(int width, int height, SurfaceHolder surfaceHolder, char[] glyphData, int expectedVersion, int[] resourceIds, GLCapabilities capabilities) {
        int capabilityLost;
        if (instance != null) {
            return instance;
        }
        if (capabilities == null) {
            capabilities = new DefaultCapabilities();
        }
        // Allocated before initEgl, which reads config attributes through intScratch.
        intScratch = new int[32];
        floatScratch = new float[128];
        shortScratch = new short[32];
        if (!capabilities.isSupported() || !initEgl(surfaceHolder)) {
            return null;
        }
        // Capabilities are checked again now that a context exists.
        if (!capabilities.isSupported()) {
            releaseEgl();
            return null;
        }
        programCache = new ProgramCache();
        if (!programCache.init(capabilities)) {
            releaseEgl();
            return null;
        }
        // GL client-side vertex arrays need direct buffers in native byte order.
        ByteBuffer buffer = ByteBuffer.allocateDirect(16);
        buffer.order(ByteOrder.nativeOrder());
        quadPosBuffer = buffer.asShortBuffer();
        ByteBuffer buffer2 = ByteBuffer.allocateDirect(16);
        buffer2.order(ByteOrder.nativeOrder());
        quadTexBuffer = buffer2.asShortBuffer();
        ByteBuffer buffer3 = ByteBuffer.allocateDirect(512);
        buffer3.order(ByteOrder.nativeOrder());
        floatBuffer = buffer3.asFloatBuffer();
        // Created after the context is current, so the constructor's glViewport and glScissor
        // reach GL.
        instance = new Graphics(width, height);
        // Scissor stays enabled from here on and carries each target's clip; clearWith turns it
        // off only around glClear. Stencil reference 1 and masks of 255 match the values
        // applyGlState uses.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glStencilFunc(GLES20.GL_ALWAYS, 1, 255);
        GLES20.glStencilMask(255);
        GLES20.glClearDepthf(0.0f);
        // Capacities: 100 quads of 9 shorts, then 800, 800 and 600 shorts for positions, texture
        // coordinates and indices. Each byte buffer is twice its short count.
        batchVertices = new short[900];
        batchCount = 0;
        batchTexture = null;
        batchOwner = null;
        positionScratch = new short[800];
        texCoordScratch = new short[800];
        indexScratch = new short[600];
        ByteBuffer buffer4 = ByteBuffer.allocateDirect(1600);
        buffer4.order(ByteOrder.nativeOrder());
        positionBuffer = buffer4.asShortBuffer();
        ByteBuffer buffer5 = ByteBuffer.allocateDirect(1600);
        buffer5.order(ByteOrder.nativeOrder());
        texCoordBuffer = buffer5.asShortBuffer();
        ByteBuffer buffer6 = ByteBuffer.allocateDirect(1200);
        buffer6.order(ByteOrder.nativeOrder());
        indexBuffer = buffer6.asShortBuffer();
        pendingPointCount = 0;
        pointOwner = null;
        pointColor = 0;
        // Points reuse the quad position storage; 400 points fill its 800 shorts.
        pointVertices = positionScratch;
        pointBuffer = positionBuffer;
        boundTextureUnit = 0;
        boundTextures = new int[2];
        enabledAttribArrays = new boolean[4];
        currentFramebuffer = 0;
        currentProgramId = -1;
        // From here on these cache values must agree with GL, because each state helper calls GL
        // only when the requested value differs from its cache entry.
        cachedBlendOn = false;
        cachedBlendEquation = -2147057658;
        cachedBlendFunc = 65536;
        cachedBlendColor = 0;
        stencilTestOn = false;
        colorMaskOn = true;
        cachedStencilFunc = GLES20.GL_ALWAYS;
        cachedStencilOp = GLES20.GL_KEEP;
        cachedDepthTest = false;
        cachedDepthMask = true;
        // Render states use depth function GL_LEQUAL or GL_ALWAYS, never GL_LESS. The first
        // depth-enabled applyGlState therefore always issues glDepthFunc.
        cachedDepthFunc = GLES20.GL_LESS;
        // Status is 0 if the first 64x64 target is created, 1 if only the retry succeeds (the
        // retry runs with initStatus already 1), and 2 if both fail.
        initStatus = 0;
        RenderTarget testTarget = RenderTarget.create(64, 64, true);
        if (testTarget == null) {
            initStatus = 1;
            testTarget = RenderTarget.create(64, 64, true);
            if (testTarget == null) {
                initStatus = 2;
            }
        }
        // Only status 2 switches applyGlState to the depth path and clearDepthColor to
        // GL_DEPTH_BUFFER_BIT.
        hasStencilBuffer = initStatus != 2;
        // The probe target exists only for the test and is disposed at once.
        if (testTarget != null) {
            testTarget.dispose();
        }
        // Each font loads with glyphData and size argument 50. A null font or lost capabilities
        // ends setup through releaseAll, which works here because instance is already set.
        fonts = new BitmapFont[resourceIds.length];
        int fontIndex = 0;
        while (true) {
            if (fontIndex >= resourceIds.length) {
                capabilityLost = 0;
                break;
            }
            fonts[fontIndex] = BitmapFont.load(resourceIds[fontIndex], glyphData, 50);
            if (fonts[fontIndex] == null) {
                releaseAll();
                return null;
            }
            if (capabilities.isSupported()) {
                fontIndex++;
            } else {
                capabilityLost = 1;
                break;
            }
        }
        if (capabilityLost != 0) {
            releaseAll();
            return null;
        }
        // Draw white through render state 1 onto a black target and check whether the pixel stayed black.
        boolean pixelUnchanged = false;
        // Render state 1 turns the colour mask off while writing stencil or depth. drawImage only
        // queues the quad; setRenderState(0) flushes that queue while state 1 is still applied,
        // and readPixel then samples the centre. pixelUnchanged also stays false when a target
        // cannot be made, which leaves blendOpTestPassed true.
        RenderTarget blitTarget = RenderTarget.create(64, 64, true);
        if (blitTarget != null) {
            RenderTarget srcTarget = RenderTarget.create(64, 64);
            if (srcTarget == null) {
                blitTarget.dispose();
            } else {
                srcTarget.getGraphics().clearWithColor(Color.rgb(255, 255, 255));
                Graphics blitGfx = blitTarget.getGraphics();
                int clearColor = Color.rgb(0, 0, 0);
                blitGfx.clearDepthColor(clearColor);
                blitGfx.setRenderState(1);
                blitGfx.drawImage(srcTarget, 0, 0);
                blitGfx.setRenderState(0);
                pixelUnchanged = blitGfx.readPixel(32, 32) == clearColor;
                srcTarget.dispose();
                blitTarget.dispose();
            }
        }
        blendOpTestPassed = !pixelUnchanged;
        // Draw the same target twice with different colours and check whether the first drawing survived.
        boolean firstColorKept = false;
        // drawImage into g1 only queues the quad. g2.fillRect flushes that queue first, so the red
        // copy is issued before the blue fill. Pixel (16,16) lies inside the first copy.
        // stencilOpTestPassed is true when that pixel is not red, and also when a target cannot be
        // made.
        RenderTarget testTarget2 = RenderTarget.create(64, 64);
        if (testTarget2 != null) {
            RenderTarget srcTarget2 = RenderTarget.create(32, 32);
            if (srcTarget2 == null) {
                testTarget2.dispose();
            } else {
                Graphics g1 = testTarget2.getGraphics();
                g1.clearScreen();
                Graphics g2 = srcTarget2.getGraphics();
                int firstColor = Color.rgb(255, 0, 0);
                g2.setColor(firstColor);
                g2.fillRect(0, 0, 32, 32);
                g1.drawImage(srcTarget2, 0, 0);
                g2.setColor(Color.rgb(0, 0, 255));
                g2.fillRect(0, 0, 32, 32);
                g1.drawImage(srcTarget2, 32, 0);
                firstColorKept = g1.readPixel(16, 16) == firstColor;
                srcTarget2.dispose();
                testTarget2.dispose();
            }
        }
        stencilOpTestPassed = !firstColorKept;
        // Left null so drawString loads the icon atlas on its first call.
        activeRenderTarget = null;
        return instance;
    }

    /**
     * Replaces every occurrence of token, resuming the search one character after each
     * replacement. Example: "a<X>b<X>" with token "<X>" and "_" finds 1, giving "a_b<X>", then
     * finds 3, giving "a_b_".
     */
    private static String replaceToken(String text, String token, String replacement) {
        String result = text;
        String temp = "";
        int pos = result.indexOf(token, 0);
        while (pos >= 0) {
            if (pos > 0) {
                temp = result.substring(0, pos);
            }
            String temp2 = temp + replacement;
            result = temp2 + result.substring(token.length() + pos);
            pos = result.indexOf(token, pos + 1);
            temp = temp2;
        }
        return result;
    }

    /**
     * Tears down in dependency order: the icon atlas, the instance, fonts and programs while the
     * context is still current, then EGL, then the CPU-side arrays and buffers. Returns at once if
     * initialize never produced an instance.
     */
    public static void releaseAll() {
        if (instance == null) {
            return;
        }
        if (activeRenderTarget != null) {
            activeRenderTarget.dispose();
            activeRenderTarget = null;
        }
        if (instance != null) {
            instance.release();
            instance = null;
        }
        if (fonts != null) {
            for (int index = 0; index < fonts.length; index++) {
                if (fonts[index] != null) {
                    fonts[index].dispose();
                    fonts[index] = null;
                }
            }
            fonts = null;
        }
        floatBuffer = null;
        quadPosBuffer = null;
        quadTexBuffer = null;
        if (programCache != null) {
            programCache.release();
            programCache = null;
        }
        releaseEgl();
        batchVertices = null;
        batchCount = 0;
        batchTexture = null;
        batchOwner = null;
        positionScratch = null;
        texCoordScratch = null;
        indexScratch = null;
        positionBuffer = null;
        texCoordBuffer = null;
        indexBuffer = null;
        pendingPointCount = 0;
        pointOwner = null;
        pointColor = 0;
        pointVertices = null;
        pointBuffer = null;
        boundTextures = null;
        enabledAttribArrays = null;
        intScratch = null;
        floatScratch = null;
        shortScratch = null;
    }

    /**
     * Pending quads or points owned by this target are dropped without drawing, since the clear
     * would cover them; queues owned by other targets are untouched.
     */
    private final void clearWith(float r, float g, float b, float a, int clearBits) {
        if (batchOwner == this) {
            batchCount = 0;
            batchTexture = null;
            batchOwner = null;
        }
        if (pointOwner == this) {
            pendingPointCount = 0;
            pointOwner = null;
        }
        applyFramebuffer();
        // Disabled so glClear covers the whole target whatever the clip; scissoring is switched
        // back on straight after.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glClearColor(r, g, b, a);
        GLES20.glClear(clearBits);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        drawEnabled = true;
    }

    /**
     * Any unit still holding the texture is first rebound to 0, so boundTextures cannot keep a
     * deleted name that GL may hand out again and that bindTexture would then wrongly skip.
     */
    public static void deleteTexture(int textureId) {
        int unit = 0;
        while (unit < 2) {
            if (boundTextures[unit] == textureId) {
                bindTexture(unit, 0);
            }
            unit++;
        }
        intScratch[0] = textureId;
        GLES20.glDeleteTextures(1, intScratch, 0);
    }

    /**
     * unit must be 0 or 1, the size of boundTextures. A bind of an id already on the unit is
     * skipped, and the active unit changes only when another unit is needed, so GL can be left
     * with unit 1 active after a call.
     */
    public static void bindTexture(int unit, int textureId) {
        if (boundTextures[unit] != textureId) {
            if (unit != boundTextureUnit) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
                boundTextureUnit = unit;
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            boundTextures[unit] = textureId;
        }
    }

    /**
     * Each of the 4 attribute arrays is enabled on its first use and stays marked enabled
     * afterwards; index must be below 4.
     */
    public static void setVertexAttrib(int index, int size, int type, boolean normalized, int stride, Buffer data) {
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, data);
        if (!enabledAttribArrays[index]) {
            GLES20.glEnableVertexAttribArray(index);
            enabledAttribArrays[index] = true;
        }
    }

    /**
     * Issues the pending batch only when it samples target; a batch drawn from another texture
     * stays queued.
     */
    public static void flushIfBatched(RenderTarget target) {
        if (target == batchTexture) {
            flushBatch();
        }
    }

    /**
     * Draws one textured quad at once, outside the batch, with a wrapping scroll offset and an
     * optional colour. Both queues are flushed first so earlier draws land underneath this one.
     */
    private final void drawRegionQuad(RenderTarget texture, int x, int y, int width, int height, int srcX, int srcY, int srcWidth, int srcHeight, int scrollX, int scrollY, int mode, float r, float g, float b) {
        int left = x + this.translateX;
        int top = y + this.translateY;
        flushBatch();
        flushPoints();
        applyFramebuffer();
        int alpha;
        // Mode 0 at full alpha passes the texture alpha to the shader under the default blend.
        // Mode 0 with partial alpha moves the alpha into the blend constant, for example texture
        // alpha 255 and globalAlpha 128 give 128. Other modes keep the blend already set and fold
        // both alphas into the shader value.
        if (this.colorMode == 0) {
            if (this.globalAlpha == 255) {
                alpha = texture.getAlpha();
                setBlendState(true, -2147057658, 50463491, 0);
            } else {
                setBlendState(true, -2147057658, -2147254268, texture.getAlpha() * this.globalAlpha / 255);
                alpha = 255;
            }
        } else {
            alpha = this.globalAlpha * texture.getAlpha() / 255;
        }
        // mode 0 selects program 22 or 23 and mode 1 selects 24 or 25; the higher id is used when
        // the texture is tinted, and an index out of range falls back to 22.
        int[] programIds = {22, 23, 24, 25};
        int programIndex = mode * 2;
        if (texture.hasTint() && texture.isTinted()) {
            programIndex++;
        }
        int programId = programIds[programIndex < 0 || programIndex >= programIds.length ? 0 : programIndex];
        ShaderProgram program = programCache.getProgram(programId);
        if (currentProgramId != programId) {
            program.use();
            currentProgramId = programId;
        }
        int imageWidth = texture.getWidth();
        int imageHeight = texture.getHeight();
        int texWidth = texture.getTexWidth();
        int texHeight = texture.getTexHeight();
        float invWidth = 1.0f / imageWidth;
        float invHeight = 1.0f / imageHeight;
        // Scroll wraps into 0..size-1, with negative remainders lifted: scrollX -10 on a 256-wide
        // image gives 246.
        int offsetX = scrollX % imageWidth;
        if (offsetX < 0) {
            offsetX += imageWidth;
        }
        int offsetY = scrollY % imageHeight;
        if (offsetY < 0) {
            offsetY += imageHeight;
        }
        // Uniform 3 takes the wrapped offset, uniform 4 the inverse image size plus red and green,
        // uniform 5 blue, and uniform 2 the alpha scaled by 1/255.
        program.setUniform(3, offsetX, offsetY);
        program.setUniform(4, invWidth, invHeight, r, g);
        program.setUniform(5, b, 0.0f, 0.0f, 0.0f);
        if (texture.hasTint() && texture.isTinted()) {
            int tint = texture.getTintColor();
            program.setUniform(6, Color.red(tint) * 0.003921569f, Color.green(tint) * 0.003921569f, 0.003921569f * Color.blue(tint), 0.0f);
        }
        program.setUniform(0, this.viewportTransform);
        program.setUniform(2, 1.0f, 1.0f, 1.0f, alpha * 0.003921569f);
        bindTexture(0, texture.getTextureId());
        program.setUniform(1, 0);
        // Corners go in strip order top-left, bottom-left, top-right, bottom-right, matching the
        // texture-coordinate order below.
        short x0 = (short) left;
        short y0 = (short) top;
        short x1 = (short) (left + width);
        short y1 = (short) (top + height);
        shortScratch[0] = x0;
        shortScratch[1] = y0;
        shortScratch[2] = x0;
        shortScratch[3] = y1;
        shortScratch[4] = x1;
        shortScratch[5] = y0;
        shortScratch[6] = x1;
        shortScratch[7] = y1;
        quadPosBuffer.put(shortScratch, 0, 8);
        quadPosBuffer.position(0);
        program.setAttribute(0, 2, GLES20.GL_SHORT, 4, quadPosBuffer);
        // Texture coordinates are 16-bit normalised, with 65535 at the far texture edge. Values
        // above 32767 turn negative in the short cast, but the bit pattern is kept and passed with
        // type GL_UNSIGNED_SHORT.
        short u0 = (short) (65535 * srcX / texWidth);
        short u1 = (short) ((srcX + srcWidth) * 65535 / texWidth);
        // v is measured from the bottom of the texture: imageHeight 192, texHeight 256 and srcY 0
        // give 192*65535/256 = 49151, and srcHeight 192 gives v1 = 0.
        short v0 = (short) ((imageHeight - srcY) * 65535 / texHeight);
        short v1 = (short) ((imageHeight - (srcY + srcHeight)) * 65535 / texHeight);
        shortScratch[0] = u0;
        shortScratch[1] = v0;
        shortScratch[2] = u0;
        shortScratch[3] = v1;
        shortScratch[4] = u1;
        shortScratch[5] = v0;
        shortScratch[6] = u1;
        shortScratch[7] = v1;
        quadTexBuffer.put(shortScratch, 0, 8);
        quadTexBuffer.position(0);
        program.setNormalizedAttribute(1, 2, GLES20.GL_UNSIGNED_SHORT, 4, quadTexBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Builds quads for up to charCount characters of text, starting at offset, into the shared
     * scratch arrays and uploads them to the position, texture and index buffers; the caller draws
     * them. resultOut[0] receives the pen x after the last character and resultOut[1] the number
     * of quads written, which is at most 100 when charCount is at most 100.
     */
    private final void drawString(String text, int offset, int charCount, int startX, int startY, int clipRight, BitmapFont font, int[] resultOut) {
        int x = startX;
        int y = startY;
        int maxX = clipRight;
        int rowHeight = font.getHeight();
        short[] positions = positionScratch;
        short[] texCoords = texCoordScratch;
        short[] indices = indexScratch;
        int pageSize = BitmapFont.getPageSize();
        int vertexCount = 0;
        int indexCount = 0;
        int written = 0;
        int charsDrawn = 0;
        // Stops early once the pen reaches clipRight, so characters past the right edge produce no
        // quads.
        while (charsDrawn < charCount && x < maxX) {
            // Loads the icon atlas on first use; once set it stays for all later calls.
            if (!isTargetLocked()) {
                setActiveTarget(ResourceLoader.getInstance().load("data/sfcwork/atricon.dat", false, true));
            }
            RenderTarget iconTex = activeRenderTarget;
            // Icon positions are compared with charsDrawn, the index counted from offset within
            // this call.
            if (!this.iconPositions.isEmpty()) {
                int iconType = 0;
                for (int position = 0; position < this.iconPositions.size(); position++) {
                    if (this.iconPositions.get(position) == charsDrawn) {
                        switch (this.iconTypes.get(position)) {
                            case 0:
                                iconType = 48;
                                break;
                            case 1:
                                iconType = 32;
                                break;
                            case 2:
                                iconType = 16;
                                break;
                            case 3:
                                iconType = 0;
                                break;
                            default:
                                break;
                        }
                        // Queues the atlas cell of 16x16 pixels at (iconType, 16) into a 12x12 box
                        // at the pen; it goes into the image batch, not into the text buffers.
                        drawImageRegion(iconTex, x, y, 12, 12, iconType, 16, 16, 16);
                    }
                }
            }
            // A character without a glyph draws nothing and moves the pen by the row height.
            FontGlyph glyph = font.getGlyph(text.charAt(offset + charsDrawn));
            if (glyph != null) {
                byte charW = glyph.width;
                short left = (short) (x + glyph.offsetX);
                short top = (short) (glyph.offsetY + y);
                short right = (short) (charW + left);
                short bottom = (short) (top + rowHeight);
                positions[vertexCount + 0] = left;
                positions[vertexCount + 1] = top;
                positions[vertexCount + 2] = left;
                positions[vertexCount + 3] = bottom;
                positions[vertexCount + 4] = right;
                positions[vertexCount + 5] = top;
                positions[vertexCount + 6] = right;
                positions[vertexCount + 7] = bottom;
                short u0 = glyph.u0;
                short v0 = glyph.v0;
                short u1 = glyph.u1;
                short v1 = glyph.v1;
                texCoords[vertexCount + 0] = u0;
                texCoords[vertexCount + 1] = v0;
                texCoords[vertexCount + 2] = u0;
                texCoords[vertexCount + 3] = v1;
                texCoords[vertexCount + 4] = u1;
                texCoords[vertexCount + 5] = v0;
                texCoords[vertexCount + 6] = u1;
                texCoords[vertexCount + 7] = v1;
                // Each vertex takes 2 shorts, so the vertex index is half the short index; the two
                // triangles (0,1,2) and (1,2,3) cover the quad.
                int vi = vertexCount / 2;
                indices[indexCount + 0] = (short) (vi + 0);
                indices[indexCount + 1] = (short) (vi + 1);
                indices[indexCount + 2] = (short) (vi + 2);
                indices[indexCount + 3] = (short) (vi + 1);
                indices[indexCount + 4] = (short) (vi + 2);
                indices[indexCount + 5] = (short) (vi + 3);
                vertexCount += 8;
                indexCount += 6;
                // The advance is measured from the glyph's left edge, so offsetX counts toward the
                // next pen position.
                x = left + glyph.advance;
                glyph.setPageSize(pageSize);
                written++;
            } else {
                x += rowHeight;
            }
            charsDrawn++;
        }
        // Only written quads are copied into the direct buffers, and each buffer is rewound to
        // position 0 for GL.
        if (written != 0) {
            int actualVerts = written * 8;
            positionBuffer.put(positions, 0, actualVerts);
            positionBuffer.position(0);
            texCoordBuffer.put(texCoords, 0, actualVerts);
            texCoordBuffer.position(0);
            indexBuffer.put(indices, 0, written * 6);
            indexBuffer.position(0);
        }
        resultOut[0] = x;
        resultOut[1] = written;
    }

    /**
     * Queries every listed attribute of config in turn; after any failed query, pending EGL errors
     * are read until EGL_SUCCESS comes back.
     */
    private static void logConfigAttribs(EGLConfig config) {
        int[] attribTypes = {12320, 12321, 12322, 12323, 12324, 12325, 12326, 12327, 12328, 12329, 12330, 12331, 12332, 12333, 12334, 12335, 12336, 12337, 12338, 12339, 12340, 12343, 12342, 12341, 12345, 12346, 12347, 12348, 12349, 12350, 12351, 12352, 12354};
        String[] attribNames = {"EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE", "EGL_GREEN_SIZE", "EGL_RED_SIZE",
                "EGL_DEPTH_SIZE", "EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_LEVEL",
                "EGL_MAX_PBUFFER_HEIGHT", "EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE",
                "EGL_NATIVE_VISUAL_ID", "EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES",
                "EGL_SAMPLE_BUFFERS", "EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE",
                "EGL_TRANSPARENT_GREEN_VALUE", "EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB",
                "EGL_BIND_TO_TEXTURE_RGBA", "EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE",
                "EGL_ALPHA_MASK_SIZE", "EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT"};
        for (int attribIndex = 0; attribIndex < attribTypes.length; attribIndex++) {
            if (!egl.eglGetConfigAttrib(eglDisplay, config, attribTypes[attribIndex], intScratch)) {
                // Drain pending EGL errors.
                while (egl.eglGetError() != EGL10.EGL_SUCCESS) {
                }
            }
        }
    }

    /**
     * Calls GL only for values that differ from the cache. While blending is disabled, the
     * equation, function and constant are neither compared nor sent, so their cache entries keep
     * the last values GL was given.
     */
    private final void setBlendState(boolean enabled, int blendEquationValue, int blendFuncValue, int blendConstantAlpha) {
        if (enabled != cachedBlendOn) {
            if (enabled) {
                GLES20.glEnable(GLES20.GL_BLEND);
            } else {
                GLES20.glDisable(GLES20.GL_BLEND);
            }
            cachedBlendOn = enabled;
        }
        if (enabled) {
            if (blendEquationValue != cachedBlendEquation) {
                // The low 16 bits give the RGB equation and the high 16 bits the alpha equation.
                nativeBlendEquationSeparate(blendEquationValue & 65535, (blendEquationValue >> 16) & 65535);
                cachedBlendEquation = blendEquationValue;
            }
            if (blendFuncValue != cachedBlendFunc) {
                // The high 16 bits give the source factor for both RGB and alpha, the low 16 bits
                // the RGB destination factor, and the alpha destination factor is always 1.
                int blendSrc = (blendFuncValue >> 16) & 65535;
                nativeBlendFuncSeparate(blendSrc, blendFuncValue & 65535, blendSrc, 1);
                cachedBlendFunc = blendFuncValue;
            }
            if (blendConstantAlpha != cachedBlendColor) {
                // Only the alpha of the blend colour is used, scaled from 0-255 to 0..1.
                GLES20.glBlendColor(0.0f, 0.0f, 0.0f, blendConstantAlpha / 255.0f);
                cachedBlendColor = blendConstantAlpha;
            }
        }
    }

    /**
     * Fills the colour vector for the flat-colour programs. Mode 0 at full alpha: blending turns
     * on only for a translucent colour without ignoreAlpha, RGB is unscaled and the fourth value
     * is the colour alpha. Mode 0 with partial alpha: RGB is scaled by globalAlpha/255 (128 gives
     * 0.502), the fourth value is 1, and the blend is left as already set. Other modes: the fourth
     * value is globalAlpha/255 and the colour alpha is ignored.
     */
    private final void fillColorVector(float[] outputColor) {
        float blendFactor = 1.0f;
        float colorFactor;
        if (this.colorMode == 0) {
            if (this.globalAlpha == 255) {
                blendFactor = this.alphaScale;
                // Blending follows alphaScale here, so a change of fill colour alone can turn
                // GL_BLEND on or off between draws.
                setBlendState(blendFactor != 1.0f && !ignoreAlpha, -2147057658, 50463491, 0);
                colorFactor = 1.0f;
            } else {
                colorFactor = this.globalAlpha * 0.003921569f;
            }
        } else {
            blendFactor = this.globalAlpha * 0.003921569f;
            colorFactor = 1.0f;
        }
        outputColor[0] = this.redScale * colorFactor;
        outputColor[1] = this.greenScale * colorFactor;
        outputColor[2] = colorFactor * this.blueScale;
        outputColor[3] = blendFactor;
    }

    protected static int getBoundTexture(int unit) {
        return boundTextures[unit];
    }

    /**
     * Mixes the RGB channels linearly with factor 0-255 and always returns opaque alpha. Factor 0
     * gives colorA and 255 gives colorB; red 255 against 0 at factor 128 gives (127*255)/255 =
     * 127.
     */
    public static int blendColors(int colorA, int colorB, int blendFactor) {
        int r1 = Color.red(colorA);
        int g1 = Color.green(colorA);
        int b1 = Color.blue(colorA);
        int r2 = Color.red(colorB);
        int g2 = Color.green(colorB);
        int b2 = Color.blue(colorB);
        return Color.argb(255, ((255 - blendFactor) * r1 + r2 * blendFactor) / 255, ((255 - blendFactor) * g1 + g2 * blendFactor) / 255, ((255 - blendFactor) * b1 + b2 * blendFactor) / 255);
    }

    /**
     * Draws both queues, then asks GL to start executing without waiting for completion.
     */
    public static void flush() {
        flushBatch();
        flushPoints();
        GLES20.glFlush();
    }

    /**
     * Only the first target is kept; later calls do nothing until releaseAll sets it back to null.
     */
    public static void setActiveTarget(RenderTarget target) {
        if (activeRenderTarget == null) {
            activeRenderTarget = target;
        }
    }

    public static int getCurrentFramebuffer() {
        return currentFramebuffer;
    }

    /**
     * Reads one pixel as ARGB after flushing the queues. This target's framebuffer is bound only
     * for the read, and currentFramebuffer is left unchanged.
     */
    private final int readPixel(int x, int y) {
        flushBatch();
        flushPoints();
        // GL rows count from the bottom: with height 64, y 32 becomes row 31.
        int flippedY = (this.height - 1) - y;
        ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(4);
        if (this.framebufferId != currentFramebuffer) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferId);
        }
        GLES20.glReadPixels(x, flippedY, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        if (this.framebufferId != currentFramebuffer) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFramebuffer);
        }
        byte[] rgba = new byte[4];
        pixelBuffer.get(rgba);
        int r = rgba[0] & 255;
        int g = rgba[1] & 255;
        int b = rgba[2] & 255;
        return Color.argb(rgba[3] & 255, r, g, b);
    }

    /**
     * The error flag is cleared first so the check reflects glGenTextures alone. Returns 0 on
     * failure; GL never generates the name 0.
     */
    public static int createTexture() {
        GLES20.glGetError();
        GLES20.glGenTextures(1, intScratch, 0);
        if (GLES20.glGetError() == GLES20.GL_NO_ERROR) {
            return intScratch[0];
        }
        return 0;
    }

    /**
     * 0, 1 or 2 as set by the target probes in initialize.
     */
    protected static int getInitStatus() {
        return initStatus;
    }

    /**
     * Result of the second drawing probe in initialize.
     */
    public static boolean isStencilOpSupported() {
        return stencilOpTestPassed;
    }

    protected static void onReset() {
    }

    public static void onStart() {
    }

    public static void onStop() {
    }

    private native void nativeBlendEquationSeparate(int modeRgb, int modeAlpha);

    private native void nativeBlendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha);

    private native boolean nativeGetPixels(int x, int y, int width, int height, int[] pixels, int offset);

    private native boolean nativeGetPixelsB(int x, int y, int width, int height, byte[] pixels);

    private native boolean nativeSetPixels(int x, int y, int width, int height, int[] pixels, int offset);

    /**
     * True once setActiveTarget has stored the icon atlas.
     */
    public static boolean isTargetLocked() {
        return activeRenderTarget != null;
    }

    /**
     * Each step is skipped when its handle is null, so this also undoes a partly completed
     * initEgl. The default framebuffer is bound and GL is finished before the context is released.
     */
    private static void releaseEgl() {
        EGL10 egl10 = (EGL10) EGLContext.getEGL();
        if (eglSurface != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glFinish();
            egl10.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl10.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = null;
        }
        if (eglContext != null) {
            egl10.eglDestroyContext(eglDisplay, eglContext);
            eglContext = null;
        }
        if (eglDisplay != null) {
            egl10.eglTerminate(eglDisplay);
            eglDisplay = null;
        }
        extensions = null;
        egl = null;
        eglConfig = null;
    }

    /**
     * Draws every queued quad with one glDrawElements call and empties the queue. The program,
     * blend and uniforms come from the owner's colour mode, global alpha and override and from the
     * texture's alpha, overlay and tint, all read now at flush time; this is why setColorMode,
     * setColorOverride and setClip flush first.
     */
    private static void flushBatch() {
        if (batchCount == 0) {
            return;
        }
        RenderTarget texture = batchTexture;
        Graphics owner = batchOwner;
        owner.applyFramebuffer();
        int overlayTexture = texture.getCachedOverlayTexture();
        int programId;
        int alpha;
        boolean useAlphaUniform;
        boolean useTintOverride;
        // Mode 0 at full global alpha: for an opaque texture, blending follows texture.isOpaque()
        // and the owner's blend constant; a texture with partial alpha uses the constant-alpha
        // function with that alpha as the constant.
        if (owner.colorMode == 0) {
            if (owner.globalAlpha == 255) {
                programId = texture.getTexture();
                alpha = texture.getAlpha();
                boolean useBlend;
                int blendFunc;
                int blendColor;
                if (alpha == 255) {
                    useBlend = texture.isOpaque();
                    blendColor = owner.blendColorAlpha;
                    // The override swaps in the mask program and sends overrideColor through
                    // uniform 4, opaque.
                    if (owner.overrideEnabled) {
                        programId = texture.getMaskTexture();
                        useTintOverride = true;
                        blendFunc = 50463491;
                    } else {
                        useTintOverride = false;
                        blendFunc = 50463491;
                    }
                } else {
                    useBlend = true;
                    blendFunc = -2147254268;
                    blendColor = alpha;
                    useTintOverride = false;
                    alpha = 255;
                }
                owner.setBlendState(useBlend, -2147057658, blendFunc, blendColor);
                useAlphaUniform = false;
            } else {
                // Mode 0 with partial global alpha: the blend constant is
                // textureAlpha*globalAlpha/255, for example 200*128/255 = 100.
                int blendColorValue = texture.getAlpha() * owner.globalAlpha / 255;
                programId = texture.getTexture();
                owner.setBlendState(true, -2147057658, -2147254268, blendColorValue);
                useAlphaUniform = false;
                useTintOverride = false;
                alpha = 255;
            }
        } else {
            // Other modes keep the blend already set. A combined alpha below 255 picks the scaled
            // program and sends the alpha through uniform 4.
            alpha = owner.globalAlpha * texture.getAlpha() / 255;
            if (alpha == 255) {
                programId = texture.getTexture();
                useAlphaUniform = false;
                useTintOverride = false;
            } else {
                programId = texture.getScaledTexture();
                useTintOverride = false;
                useAlphaUniform = true;
            }
        }
        ShaderProgram program = programCache.getProgram(programId);
        if (currentProgramId != programId) {
            program.use();
            currentProgramId = programId;
        }
        program.setUniform(0, owner.viewportTransform);
        if (useAlphaUniform) {
            program.setUniform(4, 1.0f, 1.0f, 1.0f, alpha * 0.003921569f);
        }
        if (useTintOverride) {
            int overrideColor = owner.overrideColor;
            program.setUniform(4, Color.red(overrideColor) * 0.003921569f, Color.green(overrideColor) * 0.003921569f, 0.003921569f * Color.blue(overrideColor), 1.0f);
        }
        bindTexture(0, texture.getTextureId());
        program.setUniform(1, 0);
        // The overlay goes on unit 1 with its shift unless the override is active; extra flags are
        // sent only when positive. Without an overlay, a tinted texture sends its tint through
        // uniform 6 instead.
        if (overlayTexture != 0) {
            if (!useTintOverride) {
                bindTexture(1, overlayTexture);
                program.setUniform(2, 1);
                program.setUniform(3, texture.getShiftX(), texture.getShiftY());
            }
            int extraFlags = texture.getExtraFlags();
            if (extraFlags > 0) {
                program.setUniform(5, extraFlags);
            }
        } else if (texture.hasTint() && texture.isTinted()) {
            int tint = texture.getTintColor();
            program.setUniform(6, Color.red(tint) * 0.003921569f, Color.green(tint) * 0.003921569f, 0.003921569f * Color.blue(tint), 0.0f);
        }
        short[] srcVertices = batchVertices;
        short[] posOut = positionScratch;
        short[] texOut = texCoordScratch;
        short[] indexOut = indexScratch;
        int texWidth = texture.getTexWidth();
        int texHeight = texture.getTexHeight();
        int imageHeight = texture.getHeight();
        int count = batchCount;
        int totalSrcSize = count * 9;
        int vertexIndex = 0;
        int outputIndex = 0;
        // Texture coordinates are always written in the order source top-left, bottom-left,
        // top-right, bottom-right, so the position order chosen per mode sets the orientation.
        for (int srcIndex = 0; srcIndex < totalSrcSize; srcIndex += 9) {
            short left = srcVertices[srcIndex + 0];
            short topY = srcVertices[srcIndex + 1];
            short screenW = srcVertices[srcIndex + 2];
            short screenH = srcVertices[srcIndex + 3];
            short texX = srcVertices[srcIndex + 4];
            short texY = srcVertices[srcIndex + 5];
            short texW = srcVertices[srcIndex + 6];
            short texH = srcVertices[srcIndex + 7];
            short mode = srcVertices[srcIndex + 8];
            short right = (short) (left + screenW);
            short bottom = (short) (topY + screenH);
            // Modes 4-7 are rotated, so width and height swap on screen.
            switch (mode) {
                // Mode 0 is upright: the source top-left lands at (left, top).
                case 0:
                    posOut[vertexIndex + 0] = left;
                    posOut[vertexIndex + 1] = topY;
                    posOut[vertexIndex + 2] = left;
                    posOut[vertexIndex + 3] = bottom;
                    posOut[vertexIndex + 4] = right;
                    posOut[vertexIndex + 5] = topY;
                    posOut[vertexIndex + 6] = right;
                    posOut[vertexIndex + 7] = bottom;
                    break;
                // Mode 1 swaps left and right, mirroring horizontally.
                case 1:
                    posOut[vertexIndex + 0] = right;
                    posOut[vertexIndex + 1] = topY;
                    posOut[vertexIndex + 2] = right;
                    posOut[vertexIndex + 3] = bottom;
                    posOut[vertexIndex + 4] = left;
                    posOut[vertexIndex + 5] = topY;
                    posOut[vertexIndex + 6] = left;
                    posOut[vertexIndex + 7] = bottom;
                    break;
                // Mode 2 swaps top and bottom, mirroring vertically.
                case 2:
                    posOut[vertexIndex + 0] = left;
                    posOut[vertexIndex + 1] = bottom;
                    posOut[vertexIndex + 2] = left;
                    posOut[vertexIndex + 3] = topY;
                    posOut[vertexIndex + 4] = right;
                    posOut[vertexIndex + 5] = bottom;
                    posOut[vertexIndex + 6] = right;
                    posOut[vertexIndex + 7] = topY;
                    break;
                // Mode 3 swaps both, so the source top-left lands at (right, bottom).
                case 3:
                    posOut[vertexIndex + 0] = right;
                    posOut[vertexIndex + 1] = bottom;
                    posOut[vertexIndex + 2] = right;
                    posOut[vertexIndex + 3] = topY;
                    posOut[vertexIndex + 4] = left;
                    posOut[vertexIndex + 5] = bottom;
                    posOut[vertexIndex + 6] = left;
                    posOut[vertexIndex + 7] = topY;
                    break;
                // Mode 4 covers screenH by screenW. The source top-left lands at the bottom-left
                // and the source top-right at the top-left.
                case 4:
                    short rightX = (short) (screenH + left);
                    short bottomY = (short) (screenW + topY);
                    posOut[vertexIndex + 0] = left;
                    posOut[vertexIndex + 1] = bottomY;
                    posOut[vertexIndex + 2] = rightX;
                    posOut[vertexIndex + 3] = bottomY;
                    posOut[vertexIndex + 4] = left;
                    posOut[vertexIndex + 5] = topY;
                    posOut[vertexIndex + 6] = rightX;
                    posOut[vertexIndex + 7] = topY;
                    break;
                // Mode 5 puts the source top-left at the top-right and the source top-right at the
                // bottom-right.
                case 5:
                    short rightX2 = (short) (screenH + left);
                    short bottomY2 = (short) (screenW + topY);
                    posOut[vertexIndex + 0] = rightX2;
                    posOut[vertexIndex + 1] = topY;
                    posOut[vertexIndex + 2] = left;
                    posOut[vertexIndex + 3] = topY;
                    posOut[vertexIndex + 4] = rightX2;
                    posOut[vertexIndex + 5] = bottomY2;
                    posOut[vertexIndex + 6] = left;
                    posOut[vertexIndex + 7] = bottomY2;
                    break;
                // Mode 6 puts the source top-left at the top-left and the source bottom-left at
                // the top-right, swapping the axes.
                case 6:
                    short rightX3 = (short) (screenH + left);
                    short bottomY3 = (short) (screenW + topY);
                    posOut[vertexIndex + 0] = left;
                    posOut[vertexIndex + 1] = topY;
                    posOut[vertexIndex + 2] = rightX3;
                    posOut[vertexIndex + 3] = topY;
                    posOut[vertexIndex + 4] = left;
                    posOut[vertexIndex + 5] = bottomY3;
                    posOut[vertexIndex + 6] = rightX3;
                    posOut[vertexIndex + 7] = bottomY3;
                    break;
                // Mode 7 puts the source top-left at the bottom-right and the source top-right at
                // the top-right.
                case 7:
                    short rightX4 = (short) (screenH + left);
                    short bottomY4 = (short) (screenW + topY);
                    posOut[vertexIndex + 0] = rightX4;
                    posOut[vertexIndex + 1] = bottomY4;
                    posOut[vertexIndex + 2] = left;
                    posOut[vertexIndex + 3] = bottomY4;
                    posOut[vertexIndex + 4] = rightX4;
                    posOut[vertexIndex + 5] = topY;
                    posOut[vertexIndex + 6] = left;
                    posOut[vertexIndex + 7] = topY;
                    break;
                default:
                    break;
            }
            // Same 16-bit normalised, bottom-up coordinates as drawRegionQuad: srcX 64 on a
            // 256-wide texture gives 65535*64/256 = 16383.
            short u0n = (short) (65535 * texX / texWidth);
            short u1n = (short) ((texX + texW) * 65535 / texWidth);
            short v0n = (short) ((imageHeight - texY) * 65535 / texHeight);
            short v1n = (short) ((imageHeight - (texY + texH)) * 65535 / texHeight);
            texOut[vertexIndex + 0] = u0n;
            texOut[vertexIndex + 1] = v0n;
            texOut[vertexIndex + 2] = u0n;
            texOut[vertexIndex + 3] = v1n;
            texOut[vertexIndex + 4] = u1n;
            texOut[vertexIndex + 5] = v0n;
            texOut[vertexIndex + 6] = u1n;
            texOut[vertexIndex + 7] = v1n;
            int vi = vertexIndex / 2;
            indexOut[outputIndex + 0] = (short) (vi + 0);
            indexOut[outputIndex + 1] = (short) (vi + 1);
            indexOut[outputIndex + 2] = (short) (vi + 2);
            indexOut[outputIndex + 3] = (short) (vi + 1);
            indexOut[outputIndex + 4] = (short) (vi + 2);
            indexOut[outputIndex + 5] = (short) (vi + 3);
            vertexIndex += 8;
            outputIndex += 6;
        }
        int actualShorts = count * 8;
        int indexCount = count * 6;
        positionBuffer.put(posOut, 0, actualShorts);
        positionBuffer.position(0);
        texCoordBuffer.put(texOut, 0, actualShorts);
        texCoordBuffer.position(0);
        indexBuffer.put(indexOut, 0, indexCount);
        indexBuffer.position(0);
        program.setAttribute(0, 2, GLES20.GL_SHORT, 4, positionBuffer);
        program.setNormalizedAttribute(1, 2, GLES20.GL_UNSIGNED_SHORT, 4, texCoordBuffer);
        // count quads need count*6 indices; with at most 100 quads the indices stay below 400 and
        // fit in unsigned shorts.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        // Emptying the queue also clears batchOwner, so the next image from any target starts a
        // new batch.
        batchCount = 0;
        batchTexture = null;
        batchOwner = null;
    }

    /**
     * Draws all pending points in one call with program 20 and the flipped transform, which puts
     * integer coordinates on pixel centres.
     */
    private static void flushPoints() {
        if (pendingPointCount != 0) {
            Graphics renderer = pointOwner;
            int pointCount = pendingPointCount;
            renderer.applyFramebuffer();
            ShaderProgram shader = programCache.getProgram(20);
            if (currentProgramId != 20) {
                shader.use();
                currentProgramId = 20;
            }
            // fillColorVector reads the renderer's colour, so pointColor is swapped in and the old
            // colour put back afterwards; in mode 0 at full alpha this may also switch blending.
            int savedColor = renderer.color;
            renderer.setColor(pointColor);
            renderer.fillColorVector(floatScratch);
            shader.setUniform(1, floatScratch);
            renderer.setColor(savedColor);
            shader.setUniform(0, renderer.viewportTransformFlipped);
            pointBuffer.put(pointVertices, 0, pointCount * 2);
            pointBuffer.position(0);
            shader.setAttribute(0, 2, GLES20.GL_SHORT, 4, pointBuffer);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, pointCount);
            pendingPointCount = 0;
            pointOwner = null;
        }
    }

    /**
     * Called before any draw into this target. On a framebuffer change it sets this target's
     * viewport and scissor, restores its blend when its mode is not mode 0 at full alpha (those
     * draws set blend themselves), and reapplies its render state.
     */
    private final void applyFramebuffer() {
        if (this.framebufferId != currentFramebuffer) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferId);
            GLES20.glViewport(0, 0, this.width, this.height);
            applyScissor();
            if (this.colorMode != 0 || this.globalAlpha != 255) {
                setBlendState(this.blendEnabled, this.blendEquation, this.blendFunction, this.blendColorAlpha);
            }
            // -1 matches no stencil function, so the next stencil-enabled applyGlState always
            // reissues glStencilFunc.
            cachedStencilFunc = -1;
            applyGlState();
            currentFramebuffer = this.framebufferId;
        }
    }

    /**
     * GL measures the scissor from the bottom: height 192 with clip top 10 and bottom 50 gives y
     * 142 and height 40.
     */
    private final void applyScissor() {
        Rect clip = this.clipRect;
        int scissorY = this.height - clip.bottom;
        GLES20.glScissor(clip.left, scissorY, clip.width(), clip.height());
    }

    /**
     * Picks the first font whose height equals the style's line height, else fonts[0].
     */
    private final BitmapFont selectFont() {
        int lineHeight = this.textStyle.getLineHeight();
        BitmapFont font = fonts[0];
        int count = fonts.length;
        for (int index = 0; index < count; index++) {
            if (fonts[index].getHeight() == lineHeight) {
                font = fonts[index];
                break;
            }
        }
        return font;
    }

    /**
     * With a stencil buffer only stencil test, function and operation plus the colour mask are
     * synced and depth is left alone; without one, depth test, function and mask plus the colour
     * mask are synced instead. The stencil function and operation, or the depth function and mask,
     * are sent only while their test is enabled.
     */
    private final void applyGlState() {
        if (hasStencilBuffer) {
            boolean stencil = this.stencilEnabled;
            int stencilFunc = this.stencilFunc;
            int stencilOp = this.stencilOp;
            boolean colorMask = this.colorMaskEnabled;
            if (stencil != stencilTestOn) {
                if (stencil) {
                    GLES20.glEnable(GLES20.GL_STENCIL_TEST);
                } else {
                    GLES20.glDisable(GLES20.GL_STENCIL_TEST);
                }
                stencilTestOn = stencil;
            }
            if (colorMask != colorMaskOn) {
                GLES20.glColorMask(colorMask, colorMask, colorMask, colorMask);
                colorMaskOn = colorMask;
            }
            if (stencil) {
                if (stencilFunc != cachedStencilFunc) {
                    GLES20.glStencilFunc(stencilFunc, 1, 255);
                    cachedStencilFunc = stencilFunc;
                }
                if (stencilOp != cachedStencilOp) {
                    // Only the third operation varies; the first two are always GL_KEEP.
                    GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, stencilOp);
                    cachedStencilOp = stencilOp;
                }
            }
            return;
        }
        boolean depth = this.depthEnabled;
        int depthFunc = this.depthFunc;
        boolean depthMask = this.depthMaskEnabled;
        boolean colorMask = this.colorMaskEnabled;
        if (depth != cachedDepthTest) {
            if (depth) {
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            } else {
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            }
            cachedDepthTest = depth;
        }
        if (colorMask != colorMaskOn) {
            GLES20.glColorMask(colorMask, colorMask, colorMask, colorMask);
            colorMaskOn = colorMask;
        }
        // With depth off, the depth function and mask are not sent and their cache entries keep
        // the last values.
        if (!depth) {
            return;
        }
        if (depthFunc != cachedDepthFunc) {
            GLES20.glDepthFunc(depthFunc);
            cachedDepthFunc = depthFunc;
        }
        if (depthMask != cachedDepthMask) {
            GLES20.glDepthMask(depthMask);
            cachedDepthMask = depthMask;
        }
    }

    /**
     * Replaces every occurrence of the four tags with one full-width space, so each icon takes one
     * character cell. Only the first position of each kind is recorded, measured in the string as
     * it stands once the earlier kinds have been replaced.
     */
    public final String extractIcons(String text) {
        String result = text;
        int lightPos = result.indexOf("<ICON_LIGHT>");
        if (lightPos >= 0) {
            this.iconPositions.add(lightPos);
            this.iconTypes.add(0);
            result = replaceToken(result, "<ICON_LIGHT>", "\u3000");
        }
        int shadowPos = result.indexOf("<ICON_SHADOW>");
        if (shadowPos >= 0) {
            this.iconPositions.add(shadowPos);
            this.iconTypes.add(1);
            result = replaceToken(result, "<ICON_SHADOW>", "\u3000");
        }
        int waterPos = result.indexOf("<ICON_WATER>");
        if (waterPos >= 0) {
            this.iconPositions.add(waterPos);
            this.iconTypes.add(2);
            result = replaceToken(result, "<ICON_WATER>", "\u3000");
        }
        int firePos = result.indexOf("<ICON_FIRE>");
        if (firePos >= 0) {
            this.iconPositions.add(firePos);
            this.iconTypes.add(3);
            result = replaceToken(result, "<ICON_FIRE>", "\u3000");
        }
        return result;
    }

    /**
     * Fills a sector of the ellipse inside the box as a fan from its centre, in 6-degree steps.
     * Angles are in degrees, and a positive arcAngle sweeps counterclockwise on screen because y
     * points down.
     */
    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        int x2 = x + this.translateX;
        y += this.translateY;
        int clipLeft = this.clipRect.left;
        int clipRight = this.clipRect.right;
        int clipTop = this.clipRect.top;
        int clipBottom = this.clipRect.bottom;
        // Boxes that are empty or lie wholly outside the clip are skipped.
        if (width > 0 && height > 0 && x2 < clipRight && y < clipBottom && x2 + width > clipLeft && y + height > clipTop) {
            flushBatch();
            flushPoints();
            applyFramebuffer();
            ShaderProgram program = programCache.getProgram(0);
            if (currentProgramId != 0) {
                program.use();
                currentProgramId = 0;
            }
            fillColorVector(floatScratch);
            program.setUniform(1, floatScratch);
            program.setUniform(0, this.viewportTransform);
            int sweep = arcAngle;
            // Any sweep of a full turn or more in either direction becomes 360.
            if (sweep <= -360 || sweep >= 360) {
                sweep = 360;
            }
            int start = startAngle;
            // A negative sweep is turned into a positive one from the negated start with the
            // sine's sign flipped, so the sector goes clockwise on screen.
            int direction = -1;
            if (sweep < 0) {
                start = -start;
                sweep = -sweep;
                direction = 1;
            }
            int normalizedStart = start % 360;
            if (normalizedStart < 0) {
                normalizedStart += 360;
            }
            // The full circle is split into 60 segments.
            int startIndex = (int) ((normalizedStart / 360.0f) * 60.0f);
            // Example: start 90 and sweep 90 give startIndex 15 and sweepCount 15, so 16 perimeter
            // points from angle 90 to 180; at 90 degrees sin is 1, and direction -1 puts the point
            // at the top of the ellipse.
            int sweepCount = (int) ((sweep / 360.0f) * 60.0f);
            // width / 2 is integer division, so width 7 gives rx 3.0.
            float rx = width / 2;
            float ry = height / 2;
            float cx = x2 + rx;
            float cy = y + ry;
            floatScratch[0] = cx;
            floatScratch[1] = cy;
            int indexOffset2 = 2;
            // At most 61 points plus the centre, 124 floats, which fits floatScratch and
            // floatBuffer.
            for (int k = 0; k <= sweepCount; k++) {
                float angle = (float) ((6.283185307179586d * (startIndex + k)) / 60.0d);
                int indexOffset3 = indexOffset2 + 1;
                floatScratch[indexOffset2] = (float) (cx + (Math.cos(angle) * rx));
                floatScratch[indexOffset3] = (float) (cy + (direction * Math.sin(angle) * ry));
                indexOffset2 = indexOffset3 + 1;
            }
            floatBuffer.put(floatScratch, 0, indexOffset2);
            floatBuffer.position(0);
            program.setAttribute(0, 2, GLES20.GL_FLOAT, 8, floatBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, indexOffset2 / 2);
        }
    }

    /**
     * Always draws a 256x256 quad at the origin with program 29 and blending off, sampling the
     * texture from TextureBinder; the program is made current unconditionally.
     */
    public final void drawTexturedRect(int x, int y, int width, int height, TextureBinder texture) {
        flushBatch();
        flushPoints();
        applyFramebuffer();
        setBlendState(false, 0, 0, 0);
        ShaderProgram program = programCache.getProgram(29);
        program.use();
        currentProgramId = 29;
        program.setUniform(0, this.viewportTransform);
        program.setUniform(2, texture.getTexWidth(), 1.0f / texture.getTexHeight());
        bindTexture(0, texture.getTexture(null));
        program.setUniform(1, 0);
        shortScratch[0] = 0;
        shortScratch[1] = 0;
        shortScratch[2] = 0;
        shortScratch[3] = 256;
        shortScratch[4] = 256;
        shortScratch[5] = 0;
        shortScratch[6] = 256;
        shortScratch[7] = 256;
        quadPosBuffer.put(shortScratch, 0, 8);
        quadPosBuffer.position(0);
        program.setAttribute(0, 2, GLES20.GL_SHORT, 4, quadPosBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * The new style takes on the current colour.
     */
    public final void setTextStyle(TextStyle style) {
        this.textStyle = style;
        this.textStyle.setColor(this.color);
    }

    /**
     * Queues the whole image at its own size.
     */
    public final void drawImage(RenderTarget img, int x, int y) {
        int w = img.getWidth();
        int h = img.getHeight();
        drawImageRegion(img, x, y, w, h, 0, 0, w, h);
    }

    /**
     * Source and destination sizes are equal, so pixels are copied one to one from (srcX, srcY).
     */
    public final void drawImageScaled(RenderTarget img, int x, int y, int srcX, int srcY, int width, int height) {
        drawImageRegion(img, x, y, width, height, srcX, srcY, width, height);
    }

    /**
     * Clips the source to the image, rejects quads outside the clip, and appends one entry to the
     * shared batch, which stays queued until a flush.
     */
    public final void drawImageRegion(RenderTarget img, int destX, int destY, int destW, int destH, int srcX, int srcY, int srcW, int srcH) {
        if (img.getAlpha() == 0 || !this.drawEnabled) {
            return;
        }
        int dx = destX + this.translateX;
        int dy = destY + this.translateY;
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        // A source region lying wholly outside the image draws nothing.
        if (srcX >= imgW || srcX + srcW <= 0 || srcY >= imgH || srcY + srcH <= 0) {
            return;
        }
        // Source overhang is trimmed and the destination shrunk in proportion. Example: srcX -8,
        // srcW 32, destW 64 gives scale 2, srcW 24, destW 48, dx moved right by 16, srcX 0.
        if (srcX < 0) {
            float scale = (float) destW / srcW;
            int newSrcW = srcW + srcX;
            destW = (int) (newSrcW * scale);
            dx = (int) (dx - (scale * srcX));
            srcX = 0;
            srcW = newSrcW;
        }
        if (srcX + srcW > imgW) {
            float scale = (float) destW / srcW;
            int newSrcW = imgW - srcX;
            srcW = newSrcW;
            destW = (int) (scale * newSrcW);
        }
        if (srcY < 0) {
            float scale = (float) destH / srcH;
            int newSrcH = srcH + srcY;
            destH = (int) (newSrcH * scale);
            dy = (int) (dy - (scale * srcY));
            srcY = 0;
            srcH = newSrcH;
        }
        if (srcY + srcH > imgH) {
            float scale = (float) destH / srcH;
            int newSrcH = imgH - srcY;
            srcH = newSrcH;
            destH = (int) (scale * newSrcH);
        }
        // Orientations above 3 swap width and height on screen, as flushBatch does, so the clip
        // test uses the rotated footprint.
        int rightEdge = blendMode <= 3 ? dx + destW : dx + destH;
        int bottomEdge = blendMode <= 3 ? dy + destH : dy + destW;
        if (rightEdge <= this.clipRect.left || dx >= this.clipRect.right || bottomEdge <= this.clipRect.top || dy >= this.clipRect.bottom) {
            return;
        }
        // Pending points share positionScratch with the batch's expansion, so they are drawn
        // before the batch can grow.
        flushPoints();
        img.getOverlayTexture();
        // A batch holds one texture and one owner; any other image, or the same image from another
        // Graphics, flushes it first.
        if (batchTexture != null && (img != batchTexture || this != batchOwner)) {
            flushBatch();
        }
        short[] batch = batchVertices;
        int batchIndex = batchCount * 9;
        batch[batchIndex + 0] = (short) dx;
        batch[batchIndex + 1] = (short) dy;
        batch[batchIndex + 2] = (short) destW;
        batch[batchIndex + 3] = (short) destH;
        batch[batchIndex + 4] = (short) srcX;
        batch[batchIndex + 5] = (short) srcY;
        batch[batchIndex + 6] = (short) srcW;
        batch[batchIndex + 7] = (short) srcH;
        batch[batchIndex + 8] = (short) blendMode;
        batchCount++;
        batchTexture = img;
        batchOwner = this;
        // Flushes on reaching 100 entries, the capacity of the batch and scratch arrays.
        if (batchCount >= maxBatchSize) {
            flushBatch();
        }
    }

    /**
     * Draws the 256x192 region at the origin into a 256x192 box at the origin with program mode 1,
     * the given colour and scroll; the other position and size arguments do not take part.
     */
    public final void drawImageColored(RenderTarget img, int unused1, int unused2, int screenW, int screenH, int dx, int dy, int regionW, int regionH, float r, float g, float b, int scrollX, int scrollY) {
        drawRegionQuad(img, 0, 0, 256, 192, 0, 0, 256, 192, scrollX, scrollY, 1, r, g, b);
    }

    /**
     * Same 256x192 full-region draw with program mode 0 and no colour.
     */
    public final void drawImageFullScreen(RenderTarget img, int unused1, int unused2, int screenW, int screenH, int dx, int dy, int regionW, int regionH, int scrollX, int scrollY) {
        drawRegionQuad(img, 0, 0, 256, 192, 0, 0, 256, 192, scrollX, scrollY, 0, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Draws a 256-wide quad from the origin down to height with program 21 and blending off. When
     * the image is this Graphics' own target, beginUse and endUse bracket the draw.
     */
    public final void drawImageRegionMirrored(RenderTarget img, int unusedX, int unusedY, int unusedSrcX, int height, int unusedSrcY, int unusedWidth, int scaleWidth, int scaleHeight, boolean mirror) {
        boolean isSelf = img.getGraphics() == this;
        flushBatch();
        flushPoints();
        if (isSelf) {
            img.beginUse();
        }
        applyFramebuffer();
        setBlendState(false, 0, 0, 0);
        ShaderProgram program = programCache.getProgram(21);
        if (currentProgramId != 21) {
            program.use();
            currentProgramId = 21;
        }
        program.setUniform(0, this.viewportTransform);
        int texW = img.getTexWidth();
        int texH = img.getTexHeight();
        // Uniform 2 carries texture size over scale size and the inverse ratios for both axes.
        program.setUniform(2, (float) texW / scaleWidth, (float) texH / scaleHeight, (float) scaleWidth / texW, (float) scaleHeight / texH);
        bindTexture(0, img.getTextureId());
        program.setUniform(1, 0);
        short quadBottom = (short) height;
        shortScratch[0] = 0;
        shortScratch[1] = 0;
        shortScratch[2] = 0;
        shortScratch[3] = quadBottom;
        shortScratch[4] = 256;
        shortScratch[5] = 0;
        shortScratch[6] = 256;
        shortScratch[7] = quadBottom;
        quadPosBuffer.put(shortScratch, 0, 8);
        quadPosBuffer.position(0);
        program.setAttribute(0, 2, GLES20.GL_SHORT, 4, quadPosBuffer);
        // Example: texH 256 and image height 192 give texOffsetY 64, so v0 = 64*65535/256 = 16383;
        // height 192 gives v1 = 65535.
        int texOffsetY = texH - img.getHeight();
        short u0 = (short) (0 / texW);
        short v0 = (short) (texOffsetY * 65535 / texH);
        // 256 * 65535: the full 256 pixel width.
        short u1 = (short) (16776960 / texW);
        short v1 = (short) ((texOffsetY + height) * 65535 / texH);
        shortScratch[0] = u0;
        shortScratch[1] = v0;
        shortScratch[2] = u0;
        shortScratch[3] = v1;
        shortScratch[4] = u1;
        shortScratch[5] = v0;
        shortScratch[6] = u1;
        shortScratch[7] = v1;
        quadTexBuffer.put(shortScratch, 0, 8);
        quadTexBuffer.position(0);
        program.setNormalizedAttribute(1, 2, GLES20.GL_UNSIGNED_SHORT, 4, quadTexBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (isSelf) {
            img.endUse();
        }
    }

    /**
     * Draws the whole image through the fixed-point transform.
     */
    public final void drawImageQuad(RenderTarget img, int[] transform) {
        drawImageQuadRegion(img, transform, 0, 0, img.getWidth(), img.getHeight());
    }

    /**
     * Draws the source region as a quad in local space from (0,0) to (srcW, srcH), placed by a 2x3
     * affine transform in 20.12 fixed point: transform[0..2] is the x row and transform[3..5] the
     * y row. Drawn at once, outside the batch.
     */
    public final void drawImageQuadRegion(RenderTarget img, int[] transform, int srcX, int srcY, int srcW, int srcH) {
        flushBatch();
        flushPoints();
        applyFramebuffer();
        int alpha = 255;
        int programId;
        boolean useAlphaUniform;
        // Same alpha and blend choice as flushBatch, except that mode 0 with partial alpha also
        // sends an alpha of 1.0 through uniform 4, and other modes always use the alternate
        // program with that uniform.
        if (this.colorMode == 0) {
            if (this.globalAlpha == 255) {
                programId = img.getBaseTexture();
                int imgAlpha = img.getAlpha();
                boolean useBlend;
                int blendFunc;
                int blendColor;
                if (imgAlpha == 255) {
                    blendColor = 0;
                    useBlend = false;
                    alpha = imgAlpha;
                    blendFunc = 50463491;
                } else {
                    useBlend = true;
                    alpha = 255;
                    blendFunc = -2147254268;
                    blendColor = imgAlpha;
                }
                setBlendState(useBlend, -2147057658, blendFunc, blendColor);
                useAlphaUniform = false;
            } else {
                int blendColor = img.getAlpha() * this.globalAlpha / 255;
                programId = img.getBaseTexture();
                setBlendState(true, -2147057658, -2147254268, blendColor);
                useAlphaUniform = true;
            }
        } else {
            alpha = this.globalAlpha * img.getAlpha() / 255;
            programId = img.getAltBaseTexture();
            useAlphaUniform = true;
        }
        ShaderProgram program = programCache.getProgram(programId);
        if (currentProgramId != programId) {
            program.use();
            currentProgramId = programId;
        }
        // The transform is given in 20.12 fixed point.
        float[] matrix = floatScratch;
        float scaleX = this.viewportTransform[0];
        float scaleY = this.viewportTransform[1];
        // Read as three columns of three (floats 0-2, 3-5, 6-8), this maps local (x, y, 1) to
        // pixels through the transform and then to clip space. Example: {4096, 0, 4096*10, 0,
        // 4096, 4096*20} places the local origin at pixel (10, 20) plus the translation.
        matrix[0] = 0.00024414062f * scaleX * transform[0];
        matrix[1] = 0.00024414062f * scaleY * transform[3];
        matrix[2] = 0.0f;
        matrix[3] = 0.00024414062f * scaleX * transform[1];
        matrix[4] = 0.00024414062f * scaleY * transform[4];
        matrix[5] = 0.0f;
        matrix[6] = scaleX * (transform[2] * 0.00024414062f + this.translateX) + this.viewportTransform[2];
        matrix[7] = scaleY * (transform[5] * 0.00024414062f + this.translateY) + this.viewportTransform[3];
        matrix[8] = 1.0f;
        program.setUniformMatrix3(0, matrix);
        if (useAlphaUniform) {
            program.setUniform(4, 1.0f, 1.0f, 1.0f, alpha * 0.003921569f);
        }
        bindTexture(0, img.getTextureId());
        program.setUniform(1, 0);
        int overlayTexture = img.getOverlayTexture();
        if (overlayTexture != 0) {
            bindTexture(1, overlayTexture);
            program.setUniform(2, 1);
            program.setUniform(3, img.getShiftX(), img.getShiftY());
        }
        int extraFlags = img.getExtraFlags();
        if (extraFlags >= 0) {
            program.setUniform(5, extraFlags);
        }
        // srcW and srcH set the size of the local quad, so the transform alone decides scale and
        // rotation.
        short quadW = (short) srcW;
        short quadH = (short) srcH;
        shortScratch[0] = 0;
        shortScratch[1] = 0;
        shortScratch[2] = 0;
        shortScratch[3] = quadH;
        shortScratch[4] = quadW;
        shortScratch[5] = 0;
        shortScratch[6] = quadW;
        shortScratch[7] = quadH;
        quadPosBuffer.put(shortScratch, 0, 8);
        quadPosBuffer.position(0);
        program.setAttribute(0, 2, GLES20.GL_SHORT, 4, quadPosBuffer);
        int texWidth = img.getTexWidth();
        int texHeight = img.getTexHeight();
        int imgHeight = img.getHeight();
        short u0 = (short) (65535 * srcX / texWidth);
        short u1 = (short) ((srcX + srcW) * 65535 / texWidth);
        short v0 = (short) ((imgHeight - srcY) * 65535 / texHeight);
        short v1 = (short) ((imgHeight - (srcY + srcH)) * 65535 / texHeight);
        shortScratch[0] = u0;
        shortScratch[1] = v0;
        shortScratch[2] = u0;
        shortScratch[3] = v1;
        shortScratch[4] = u1;
        shortScratch[5] = v0;
        shortScratch[6] = u1;
        shortScratch[7] = v1;
        quadTexBuffer.put(shortScratch, 0, 8);
        quadTexBuffer.position(0);
        program.setNormalizedAttribute(1, 2, GLES20.GL_UNSIGNED_SHORT, 4, quadTexBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Draws text with its baseline at y, in chunks of up to 100 characters with one indexed draw
     * each. alpha is passed straight to the shader, and the font is the one whose height matches
     * the style's line height.
     */
    public final void drawText(String text, int x, int y, float alpha) {
        if (this.textStyle == null) {
            return;
        }
        int startX = x + this.translateX;
        int startY = this.translateY + y;
        BitmapFont font = selectFont();
        // y is the baseline, so the ascent is subtracted to get the top of the row used for
        // clipping and glyph placement.
        int textTopY = startY - font.getAscent();
        int lineHeight = this.textStyle.getLineHeight();
        if (startX >= this.clipRect.right || textTopY >= this.clipRect.bottom || lineHeight + textTopY <= this.clipRect.top || !this.drawEnabled) {
            return;
        }
        flushBatch();
        flushPoints();
        applyFramebuffer();
        ShaderProgram shader = programCache.getProgram(19);
        boolean shaderSwitched = currentProgramId != 19;
        if (shaderSwitched) {
            shader.use();
            currentProgramId = 19;
        }
        shader.setUniform(0, this.viewportTransform);
        // RGB is multiplied by the colour's alpha before being sent.
        float alphaScale = this.alphaScale;
        shader.setUniform(1, this.redScale * alphaScale, this.greenScale * alphaScale, alphaScale * this.blueScale, alpha);
        bindTexture(0, font.getTexture());
        // Sampler unit 0 is sent only after a program switch; a program keeps its uniform values
        // between uses.
        if (shaderSwitched) {
            shader.setUniform(2, 0);
        }
        // Afterwards the blend is restored from this object's colour-mode fields, not from
        // whatever GL state was set before the call.
        boolean savedBlendEnabled = this.blendEnabled;
        int savedBlendEq = this.blendEquation;
        int savedBlendFunc = this.blendFunction;
        int savedBlendColor = this.blendColorAlpha;
        setBlendState(!this.textNoBlend, -2147057658, 50463491, savedBlendColor);
        // Text stops at the target width or the clip edge, whichever is smaller.
        int maxX = Math.min(this.width, this.clipRect.right);
        int charOffset = 0;
        int remaining = text.length();
        while (remaining != 0 && startX < maxX) {
            // Chunks of 100 keep each drawString call within the 100-quad scratch arrays.
            int chunkSize = Math.min(remaining, 100);
            drawString(text, charOffset, chunkSize, startX, textTopY, maxX, font, intScratch);
            startX = intScratch[0];
            int visibleChars = intScratch[1];
            if (visibleChars != 0) {
                shader.setAttribute(0, 2, GLES20.GL_SHORT, 4, positionBuffer);
                shader.setNormalizedAttribute(1, 2, GLES20.GL_UNSIGNED_SHORT, 4, texCoordBuffer);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, visibleChars * 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
            }
            charOffset += chunkSize;
            remaining -= chunkSize;
        }
        setBlendState(savedBlendEnabled, savedBlendEq, savedBlendFunc, savedBlendColor);
        // Icons found by extractIcons apply to a single text draw.
        this.iconPositions.clear();
        this.iconTypes.clear();
    }

    /**
     * Like drawText, but each chunk is drawn twice: first as a shadow with colour 0,0,0, then in
     * the current colour.
     */
    public final void drawStringWithShadow(String text, int x, int y, float alpha) {
        if (this.textStyle == null) {
            return;
        }
        int startX = x + this.translateX;
        int startY = this.translateY + y;
        BitmapFont font = selectFont();
        int textTopY = startY - font.getAscent();
        int lineHeight = this.textStyle.getLineHeight();
        // One extra pixel is allowed at the top because the shadow reaches one pixel further down.
        if (startX >= this.clipRect.right || textTopY >= this.clipRect.bottom || lineHeight + textTopY + 1 <= this.clipRect.top || !this.drawEnabled) {
            return;
        }
        flushBatch();
        flushPoints();
        applyFramebuffer();
        ShaderProgram shader = programCache.getProgram(19);
        boolean shaderSwitched = currentProgramId != 19;
        if (shaderSwitched) {
            shader.use();
            currentProgramId = 19;
        }
        bindTexture(0, font.getTexture());
        if (shaderSwitched) {
            shader.setUniform(2, 0);
        }
        boolean savedBlendEnabled = this.blendEnabled;
        int savedBlendEq = this.blendEquation;
        int savedBlendFunc = this.blendFunction;
        int savedBlendColor = this.blendColorAlpha;
        setBlendState(!this.textNoBlend, -2147057658, 50463491, savedBlendColor);
        int maxX = Math.min(this.width, this.clipRect.right);
        int charOffset = 0;
        int remaining = text.length();
        while (remaining != 0 && startX < maxX) {
            int chunkSize = Math.min(remaining, 100);
            drawString(text, charOffset, chunkSize, startX, textTopY, maxX, font, intScratch);
            startX = intScratch[0];
            int visibleChars = intScratch[1];
            if (visibleChars != 0) {
                int indexCount = visibleChars * 6;
                shader.setAttribute(0, 2, GLES20.GL_SHORT, 4, positionBuffer);
                shader.setNormalizedAttribute(1, 2, GLES20.GL_UNSIGNED_SHORT, 4, texCoordBuffer);
                // Black shadow one pixel down and to the right, then the text itself.
                shader.setUniform(0, this.viewportTransform[0], this.viewportTransform[1], this.viewportTransform[2] + 2.0f / this.width, this.viewportTransform[3] - 2.0f / this.height);
                shader.setUniform(1, 0.0f, 0.0f, 0.0f, alpha);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
                shader.setUniform(0, this.viewportTransform);
                float alphaScale = this.alphaScale;
                shader.setUniform(1, this.redScale * alphaScale, this.greenScale * alphaScale, this.blueScale * alphaScale, alpha);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
            }
            charOffset += chunkSize;
            remaining -= chunkSize;
        }
        setBlendState(savedBlendEnabled, savedBlendEq, savedBlendFunc, savedBlendColor);
        this.iconPositions.clear();
        this.iconTypes.clear();
    }

    /**
     * flushBatch reads the override when it draws, so quads queued under the old setting are drawn
     * first.
     */
    public final void setColorOverride(boolean enabled, int overrideColor) {
        if (enabled != this.overrideEnabled || overrideColor != this.overrideColor) {
            flushBatch();
            this.overrideEnabled = enabled;
            this.overrideColor = overrideColor;
        }
    }

    public final void fillPolygon(int[] xs, int[] ys, int count) {
        fillPolygon(xs, ys, 0, count);
    }

    /**
     * Fills the points as a fan around the first one, which covers the polygon exactly when it is
     * convex.
     */
    public final void fillPolygon(int[] xs, int[] ys, int offset, int count) {
        // At least 3 points, within both arrays, and offset+count at most 64 so the 128 floats fit
        // floatScratch.
        if (offset >= 0 && count >= 3 && 64 >= offset + count && xs.length >= offset + count && ys.length >= offset + count) {
            flushBatch();
            flushPoints();
            applyFramebuffer();
            ShaderProgram program = programCache.getProgram(0);
            if (currentProgramId != 0) {
                program.use();
                currentProgramId = 0;
            }
            fillColorVector(floatScratch);
            program.setUniform(1, floatScratch);
            program.setUniform(0, this.viewportTransform);
            int floatCount = 0;
            for (int index = offset; index < offset + count; index++) {
                floatScratch[floatCount++] = (float) xs[index] + this.translateX;
                floatScratch[floatCount++] = (float) ys[index] + this.translateY;
            }
            floatBuffer.put(floatScratch, 0, floatCount);
            floatBuffer.position(0);
            program.setAttribute(0, 2, GLES20.GL_FLOAT, 8, floatBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, floatCount / 2);
        }
    }

    /**
     * Reads width*height RGBA bytes from the framebuffer origin into a new array, binding this
     * framebuffer only for the read.
     */
    protected final byte[] getPixelBytes(int x, int y, int width, int height, byte[] outputBuffer) {
        flushBatch();
        flushPoints();
        byte[] result = new byte[width * height * 4];
        if (this.framebufferId != currentFramebuffer) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferId);
        }
        nativeGetPixelsB(0, 0, width, height, result);
        if (this.framebufferId != currentFramebuffer) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFramebuffer);
        }
        return result;
    }

    /**
     * Reads width*height pixels into a new int array, starting at row height-h from the bottom of
     * this framebuffer, which is bound only for the read.
     */
    public final int[] getPixels(int x, int y, int width, int height, int[] outputBuffer, int outputOffset) {
        flushBatch();
        flushPoints();
        int[] result = new int[width * height];
        if (this.framebufferId != currentFramebuffer) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferId);
        }
        nativeGetPixels(0, this.height - height, width, height, result, 0);
        if (this.framebufferId != currentFramebuffer) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFramebuffer);
        }
        return result;
    }

    /**
     * Affects only later calls; the current clip, already translated when set, stays where it is.
     */
    public final void setTranslation(int x, int y) {
        this.translateX = x;
        this.translateY = y;
    }

    /**
     * Quads and points owned by this target are drawn first because they depend on the old
     * scissor. The scissor is updated now only if this framebuffer is bound; otherwise
     * applyFramebuffer sets it on the next bind.
     */
    public final void setClip(int x, int y, int width, int height) {
        if (this == batchOwner) {
            flushBatch();
        }
        if (this == pointOwner) {
            flushPoints();
        }
        this.clipRect.left = x + this.translateX;
        this.clipRect.top = y + this.translateY;
        // Right and bottom are capped at the target size, left and top are not raised to 0.
        // Example: translation (10,0) and setClip(0,0,300,50) on width 256 give left 10, right
        // 256.
        this.clipRect.right = Math.min(this.clipRect.left + width, this.width);
        this.clipRect.bottom = Math.min(this.clipRect.top + height, this.height);
        if (this.framebufferId == currentFramebuffer) {
            applyScissor();
        }
    }

    /**
     * Uploads pixels into this target's texture on unit 0, then binds 0 there so the bindTexture
     * cache stays in step; targets without a texture are left unchanged.
     */
    public final void setPixels(int x, int y, int width, int height, int[] pixels, int offset) {
        flushBatch();
        flushPoints();
        if (this.textureId != 0) {
            bindTexture(0, this.textureId);
            nativeSetPixels(0, this.height - height, width, height, pixels, 0);
            bindTexture(0, 0);
        }
    }

    /**
     * true makes drawText and drawStringWithShadow draw with blending off.
     */
    public final void setBlendForced(boolean noBlend) {
        this.textNoBlend = noBlend;
    }

    /**
     * Skips the work when the colour is unchanged; otherwise updates the text style and the 0..1
     * channel scales.
     */
    public final void setColor(int color) {
        if (color != this.color) {
            this.color = color;
            if (this.textStyle != null) {
                this.textStyle.setColor(color);
            }
            this.redScale = Color.red(color) * 0.003921569f;
            this.greenScale = Color.green(color) * 0.003921569f;
            this.blueScale = Color.blue(color) * 0.003921569f;
            this.alphaScale = Color.alpha(color) * 0.003921569f;
        }
    }

    /**
     * Queued quads and points owned by this target are drawn first, since flushes read the mode at
     * draw time. The chosen blend is sent to GL now only if this framebuffer is bound; otherwise
     * applyFramebuffer sends it on the next bind.
     */
    public final void setColorMode(int mode, int alpha, int blendValue) {
        boolean needSetBlend = false;
        if (this == batchOwner) {
            flushBatch();
        }
        if (this == pointOwner) {
            flushPoints();
        }
        this.colorMode = mode;
        this.globalAlpha = alpha;
        this.mixValue = blendValue;
        switch (mode) {
            // Mode 0 at full alpha stores the default blend but sends nothing, since those draws
            // set blend themselves. With partial alpha, blending is switched off now and each draw
            // turns it on as needed.
            case 0:
                if (alpha == 255) {
                    this.blendEnabled = true;
                    this.blendEquation = -2147057658;
                    this.blendFunction = 50463491;
                    break;
                }
                this.blendEnabled = false;
                needSetBlend = true;
                break;
            // Mode 1 at full alpha with blendValue 0 blends nothing. Otherwise the function is
            // chosen by blendValue: 255, 0, exactly 255-alpha, or any other value, which also
            // becomes the blend constant. Example: alpha 128 with blendValue 127 takes the
            // 255-alpha case.
            case 1:
                if (alpha == 255 && blendValue == 0) {
                    this.blendEnabled = false;
                    needSetBlend = true;
                    break;
                }
                this.blendEnabled = true;
                this.blendEquation = -2147057658;
                if (blendValue == 255) {
                    this.blendFunction = 50462721;
                } else if (blendValue == 0) {
                    this.blendFunction = 50462720;
                } else if (blendValue == 255 - alpha) {
                    this.blendFunction = 50463491;
                } else {
                    this.blendFunction = 50495491;
                    this.blendColorAlpha = blendValue;
                }
                needSetBlend = true;
                break;
            // Mode 2 uses a different equation with the same function choice. blendColorAlpha
            // changes only in the last case and keeps its old value otherwise.
            case 2:
                this.blendEnabled = true;
                this.blendEquation = -2147057653;
                if (blendValue == 255) {
                    this.blendFunction = 50462721;
                } else if (blendValue == 0) {
                    this.blendFunction = 50462720;
                } else if (blendValue == 255 - alpha) {
                    this.blendFunction = 50463491;
                } else {
                    this.blendFunction = 50495491;
                    this.blendColorAlpha = blendValue;
                }
                // falls through
            default:
                // Unknown modes keep the previous blend fields but still send them to GL.
                needSetBlend = true;
                break;
        }
        if (currentFramebuffer == this.framebufferId && needSetBlend) {
            setBlendState(this.blendEnabled, this.blendEquation, this.blendFunction, this.blendColorAlpha);
        }
    }

    /**
     * Draws a one-pixel line with the flipped transform, so integer endpoints fall on pixel
     * centres.
     */
    public final void drawLine(int x1, int y1, int x2, int y2) {
        int startX = x1 + this.translateX;
        int startY = y1 + this.translateY;
        int endX = x2 + this.translateX;
        int endY = y2 + this.translateY;
        int clipLeft = this.clipRect.left;
        int clipRight = this.clipRect.right;
        int clipTop = this.clipRect.top;
        int clipBottom = this.clipRect.bottom;
        // Rejected only when both ends lie outside the same clip edge; a line crossing a corner
        // region can still pass and is clipped by the scissor.
        if ((startX >= clipLeft || endX >= clipLeft) && ((startX <= clipRight || endX <= clipRight) && ((startY >= clipTop || endY >= clipTop) && (startY <= clipBottom || endY <= clipBottom)))) {
            flushBatch();
            flushPoints();
            applyFramebuffer();
            ShaderProgram program = programCache.getProgram(0);
            if (currentProgramId != 0) {
                program.use();
                currentProgramId = 0;
            }
            fillColorVector(floatScratch);
            program.setUniform(1, floatScratch);
            program.setUniform(0, this.viewportTransformFlipped);
            floatScratch[0] = startX;
            floatScratch[1] = startY;
            floatScratch[2] = endX;
            floatScratch[3] = endY;
            floatBuffer.put(floatScratch, 0, 4);
            floatBuffer.position(0);
            program.setAttribute(0, 2, GLES20.GL_FLOAT, 8, floatBuffer);
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);
        }
    }

    /**
     * Sets the orientation 0-7 stored with later queued image quads; quads already queued keep
     * their value.
     */
    public final void setBlendMode(int mode) {
        this.blendMode = mode;
    }

    /**
     * Queues one point in the given colour; the right and bottom clip edges are exclusive.
     */
    public final void addPoint(int x, int y, int color) {
        int px = x + this.translateX;
        int py = y + this.translateY;
        int clipLeft = this.clipRect.left;
        int clipRight = this.clipRect.right;
        int clipTop = this.clipRect.top;
        int clipBottom = this.clipRect.bottom;
        // Points outside the clip are dropped at once, without touching either queue.
        if (px >= clipLeft && px < clipRight && py >= clipTop && py < clipBottom) {
            // The batch shares positionScratch with the points, so it must be empty before a point
            // is stored.
            flushBatch();
            // A point queue holds one colour and one owner; a change flushes the points already
            // queued.
            if (pendingPointCount != 0 && (color != pointColor || this != pointOwner)) {
                flushPoints();
            }
            pointVertices[pendingPointCount * 2] = (short) px;
            pointVertices[(pendingPointCount * 2) + 1] = (short) py;
            pendingPointCount++;
            pointColor = color;
            pointOwner = this;
            // 400 points fill the 800 shorts of positionScratch.
            if (pendingPointCount >= 400) {
                flushPoints();
            }
        }
    }

    /**
     * ignoreAlpha matters only in mode 0 at full global alpha, where fillColorVector would
     * otherwise enable blending for a translucent colour.
     */
    public final void drawRectIgnoringAlpha(int x, int y, int width, int height) {
        ignoreAlpha = true;
        fillRect(x, y, width, height);
        ignoreAlpha = false;
    }

    /**
     * Switches among seven masking states; repeating the current state does nothing and an unknown
     * state keeps the old fields. Queued draws are flushed first so they render under the old
     * state. With a stencil buffer: 1 writes 1 into the stencil without colour, 3 does the same
     * with colour, 2 draws only where the stencil equals 1, 4 and 5 write 0, and 0 and 6 leave the
     * stencil unchanged.
     */
    public final void setRenderState(int state) {
        if (state == this.renderStateIndex) {
            return;
        }
        flushBatch();
        flushPoints();
        this.renderStateIndex = state;
        switch (state) {
            case 0:
                this.stencilEnabled = false;
                this.colorMaskEnabled = true;
                this.stencilFunc = GLES20.GL_ALWAYS;
                this.stencilOp = GLES20.GL_KEEP;
                this.depthEnabled = false;
                this.depthMaskEnabled = true;
                this.depthFunc = GLES20.GL_LEQUAL;
                break;
            case 1:
                this.stencilEnabled = true;
                this.colorMaskEnabled = false;
                this.stencilFunc = GLES20.GL_ALWAYS;
                this.stencilOp = GLES20.GL_REPLACE;
                this.depthEnabled = true;
                this.depthMaskEnabled = true;
                this.depthFunc = GLES20.GL_ALWAYS;
                break;
            case 2:
                this.stencilEnabled = true;
                this.colorMaskEnabled = true;
                this.stencilFunc = GLES20.GL_EQUAL;
                this.stencilOp = GLES20.GL_KEEP;
                this.depthEnabled = true;
                this.depthMaskEnabled = false;
                this.depthFunc = GLES20.GL_LEQUAL;
                break;
            case 3:
                this.stencilEnabled = true;
                this.colorMaskEnabled = true;
                this.stencilFunc = GLES20.GL_ALWAYS;
                this.stencilOp = GLES20.GL_REPLACE;
                this.depthEnabled = true;
                this.depthMaskEnabled = true;
                this.depthFunc = GLES20.GL_ALWAYS;
                break;
            case 4:
                this.stencilEnabled = true;
                this.colorMaskEnabled = false;
                this.stencilFunc = GLES20.GL_ALWAYS;
                this.stencilOp = GLES20.GL_ZERO;
                this.depthEnabled = true;
                this.depthMaskEnabled = true;
                this.depthFunc = GLES20.GL_ALWAYS;
                break;
            case 5:
                this.stencilEnabled = true;
                this.colorMaskEnabled = true;
                this.stencilFunc = GLES20.GL_ALWAYS;
                this.stencilOp = GLES20.GL_ZERO;
                this.depthEnabled = true;
                this.depthMaskEnabled = true;
                this.depthFunc = GLES20.GL_ALWAYS;
                break;
            case 6:
                this.stencilEnabled = true;
                this.colorMaskEnabled = true;
                this.stencilFunc = GLES20.GL_ALWAYS;
                this.stencilOp = GLES20.GL_KEEP;
                this.depthEnabled = false;
                this.depthMaskEnabled = true;
                this.depthFunc = GLES20.GL_LEQUAL;
                break;
            default:
                break;
        }
        // Sent now only if this framebuffer is bound; otherwise applyFramebuffer sends it on the
        // next bind.
        if (currentFramebuffer == this.framebufferId) {
            applyGlState();
        }
    }

    /**
     * Fills the rectangle with the current colour under fillColorVector's blend rules, drawing at
     * once as a four-vertex strip.
     */
    public final void fillRect(int x, int y, int width, int height) {
        int left = x + this.translateX;
        int top = y + this.translateY;
        int right = left + width;
        int bottom = top + height;
        int clipLeft = this.clipRect.left;
        int clipRight = this.clipRect.right;
        int clipTop = this.clipRect.top;
        int clipBottom = this.clipRect.bottom;
        if (width <= 0 || height <= 0 || left >= clipRight || top >= clipBottom || right <= clipLeft || bottom <= clipTop) {
            return;
        }
        // A rectangle covering the whole target turns drawing back on after disableDraw, before
        // the drawEnabled check.
        if (left <= 0 && top <= 0 && right >= this.width && bottom >= this.height) {
            this.drawEnabled = true;
        }
        if (!this.drawEnabled) {
            return;
        }
        flushBatch();
        flushPoints();
        applyFramebuffer();
        ShaderProgram program = programCache.getProgram(0);
        if (currentProgramId != 0) {
            program.use();
            currentProgramId = 0;
        }
        fillColorVector(floatScratch);
        program.setUniform(1, floatScratch);
        program.setUniform(0, this.viewportTransform);
        // Vertex order top-left, top-right, bottom-left, bottom-right forms two triangles in a
        // strip. The unflipped transform puts edges on pixel boundaries.
        floatScratch[0] = left;
        floatScratch[1] = top;
        floatScratch[2] = right;
        floatScratch[3] = top;
        floatScratch[4] = left;
        floatScratch[5] = bottom;
        floatScratch[6] = right;
        floatScratch[7] = bottom;
        floatBuffer.put(floatScratch, 0, 8);
        floatBuffer.position(0);
        program.setAttribute(0, 2, GLES20.GL_FLOAT, 8, floatBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Clears only colour, to the given colour with alpha scaled to 0..1.
     */
    public final void clearWithColor(int color) {
        clearWith(Color.red(color) * 0.003921569f, Color.green(color) * 0.003921569f, Color.blue(color) * 0.003921569f, 0.003921569f * Color.alpha(color), GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Drops this object's style, clip and transforms; every draw and clip call reads clipRect or
     * the transforms, so none may be made on this object afterwards.
     */
    public final void release() {
        this.textStyle = null;
        this.clipRect = null;
        this.viewportTransform = null;
        this.viewportTransformFlipped = null;
    }

    /**
     * Also clears the buffer used by the active applyGlState path: GL_STENCIL_BUFFER_BIT with a
     * stencil buffer, GL_DEPTH_BUFFER_BIT otherwise.
     */
    public final void clearDepthColor(int color) {
        clearWith(Color.red(color) * 0.003921569f, Color.green(color) * 0.003921569f, Color.blue(color) * 0.003921569f, 0.003921569f * Color.alpha(color), (hasStencilBuffer ? GLES20.GL_STENCIL_BUFFER_BIT : GLES20.GL_DEPTH_BUFFER_BIT) | GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Takes effect on the next applyFramebuffer, which compares this id with the bound
     * framebuffer.
     */
    protected final void setFramebufferId(int framebufferId) {
        this.framebufferId = framebufferId;
    }

    protected final void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public final int getColor() {
        return this.color;
    }

    /**
     * Resets the clip to the whole target, ignoring the translation, after drawing this target's
     * queued quads and points.
     */
    public final void resetClip() {
        if (this == batchOwner) {
            flushBatch();
        }
        if (this == pointOwner) {
            flushPoints();
        }
        this.clipRect.left = 0;
        this.clipRect.top = 0;
        this.clipRect.right = this.width;
        this.clipRect.bottom = this.height;
        if (this.framebufferId == currentFramebuffer) {
            applyScissor();
        }
    }

    /**
     * Stops fillRect, drawImageRegion and the text calls until a clear or a full-target fillRect.
     */
    public final void disableDraw() {
        this.drawEnabled = false;
    }

    /**
     * Clears colour to the clear* fields, which the constructor sets to 0.
     */
    public final void clearScreen() {
        clearWith(this.clearRed, this.clearGreen, this.clearBlue, this.clearAlpha, GLES20.GL_COLOR_BUFFER_BIT);
    }
}
