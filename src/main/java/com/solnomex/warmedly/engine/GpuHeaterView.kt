/*
 * Renders a full-screen GLSL fractal whose per-pixel loop count and number of draw passes grow
 * with a 0–1 heat intensity. setHeatIntensity, called from the view's side, stores the value in a
 * volatile renderer field. It also switches between continuous and on-demand rendering when the
 * value crosses 0.02. The GL thread reads the intensity on every frame. Surface callbacks compile
 * and link the program, look up its attribute and uniform handles, and record the surface size,
 * which the fragment shader uses to center and scale its coordinates.
 */
package com.solnomex.warmedly.engine

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * GPU heat layer: animated GLSL fractal that ramps shader complexity and draw passes with the heat intensity.
 */
class GpuHeaterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs) {

    private val renderer = HeatShaderRenderer()

    @Volatile
    private var currentIntensity = 0f

    init {
        setEGLContextClientVersion(2)
        // This asks GLSurfaceView to keep the GL context across pause. If the context is still
        // lost, onSurfaceCreated runs again and rebuilds the program and handles.
        preserveEGLContextOnPause = true
        setRenderer(renderer)
        // Frames are drawn only on request until the intensity first rises above 0.02.
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setHeatIntensity(intensity: Float) {
        val next = intensity.coerceIn(0f, 1f)
        // Only a crossing of 0.02 changes the render mode. A change within the active range just
        // updates the value, which the next frame reads.
        val wasActive = currentIntensity > 0.02f
        val isActive = next > 0.02f
        currentIntensity = next
        renderer.intensity = next
        when {
            isActive && !wasActive -> {
                renderMode = RENDERMODE_CONTINUOUSLY
                requestRender()
            }
            !isActive && wasActive -> renderMode = RENDERMODE_WHEN_DIRTY
        }
    }

    private class HeatShaderRenderer : GLSurfaceView.Renderer {
        @Volatile
        var intensity: Float = 0f

        /**
         * The value 0 means no program exists yet, and onDrawFrame then only clears the screen.
         */
        private var programId = 0
        private var posHandle = -1
        private var timeHandle = -1
        private var iterHandle = -1
        private var resHandle = -1
        private var startTimeMs = System.currentTimeMillis()
        /**
         * These defaults apply until onSurfaceChanged reports the real surface size.
         */
        private var viewWidth = 1080f
        private var viewHeight = 1920f

        /**
         * Eight floats of 4 bytes each hold the four clip-space corners in triangle-strip order,
         * two triangles that cover the whole screen. The direct native-order buffer is what
         * glVertexAttribPointer reads, and position(0) rewinds it after put moved the position to
         * the end.
         */
        private val quadBuffer: FloatBuffer =
            ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(
                    floatArrayOf(
                        -1f, -1f,
                        1f, -1f,
                        -1f, 1f,
                        1f, 1f
                    )
                )
                position(0)
            }

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            GLES20.glClearColor(0.18f, 0.11f, 0.07f, 1f)
            val vs = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
            val fs = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
            programId = GLES20.glCreateProgram().also { program ->
                GLES20.glAttachShader(program, vs)
                GLES20.glAttachShader(program, fs)
                GLES20.glLinkProgram(program)
                // Handles are looked up after linking; the program's variables have no locations
                // before the link.
                posHandle = GLES20.glGetAttribLocation(program, "aPos")
                timeHandle = GLES20.glGetUniformLocation(program, "uTime")
                iterHandle = GLES20.glGetUniformLocation(program, "uIterations")
                resHandle = GLES20.glGetUniformLocation(program, "uResolution")
            }
            // Resetting the start time restarts the animation whenever the surface is recreated.
            startTimeMs = System.currentTimeMillis()
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            // A floor of 1 keeps the shader's division by min(resolution) away from zero.
            viewWidth = width.coerceAtLeast(1).toFloat()
            viewHeight = height.coerceAtLeast(1).toFloat()
            GLES20.glViewport(0, 0, width, height)
        }

        override fun onDrawFrame(gl: GL10?) {
            val heat = intensity
            if (heat <= 0.02f || programId == 0) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                return
            }

            GLES20.glUseProgram(programId)
            // Elapsed time wraps every 600 s, which keeps the float seconds small, and the
            // animation jumps when it wraps.
            val elapsed = ((System.currentTimeMillis() - startTimeMs) % 600_000L) / 1000f
            // Example: a heat of 0.5 gives 20 + 60 = 80 iterations, and a heat of 1 gives 140, the
            // fixed bound of the shader loop.
            val iterations = (20 + (heat * 120f).toInt()).coerceIn(20, 140)
            // Example: a heat of 0.5 falls in the middle band and draws 2 passes.
            val passes = when {
                heat >= 0.85f -> 3
                heat >= 0.45f -> 2
                else -> 1
            }

            GLES20.glUniform2f(resHandle, viewWidth, viewHeight)
            GLES20.glUniform1i(iterHandle, iterations)
            GLES20.glEnableVertexAttribArray(posHandle)
            GLES20.glVertexAttribPointer(posHandle, 2, GLES20.GL_FLOAT, false, 0, quadBuffer)

            // Each pass redraws the whole screen with the time offset by 1.37 s per pass. Blending
            // is never enabled here, so each pass overwrites the last one, yet every pass is still
            // computed.
            repeat(passes) { passIndex ->
                GLES20.glUniform1f(timeHandle, elapsed + passIndex * 1.37f)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            }

            GLES20.glDisableVertexAttribArray(posHandle)
        }

        /**
         * Creates a shader object, attaches the source, compiles it and returns its id.
         */
        private fun compileShader(type: Int, source: String): Int {
            return GLES20.glCreateShader(type).also { shader ->
                GLES20.glShaderSource(shader, source)
                GLES20.glCompileShader(shader)
            }
        }
    }

    /**
     * GLSL ES 1.00 loops need constant bounds, so the fragment shader loops to a fixed 140 and
     * breaks at uIterations. For this reason iterations are capped at 140.
     */
    companion object {
        /**
         * Positions pass through unchanged because the quad is already in clip space.
         */
        private const val VERTEX_SHADER = """
            attribute vec2 aPos;
            void main() {
                gl_Position = vec4(aPos, 0.0, 1.0);
            }
        """

        // Animated fractal kaleidoscope, driven by uTime.
        private const val FRAGMENT_SHADER = """
            precision highp float;
            uniform float uTime;
            uniform int uIterations;
            uniform vec2 uResolution;

            void main() {
                vec2 uv = (gl_FragCoord.xy - 0.5 * uResolution) / min(uResolution.x, uResolution.y);
                vec3 p = vec3(uv * 2.2, sin(uTime * 0.35));
                vec3 acc = vec3(0.0);
                float angle = uTime * 0.25;
                mat2 rot = mat2(cos(angle), -sin(angle), sin(angle), cos(angle));

                for (int i = 0; i < 140; i++) {
                    if (i >= uIterations) break;
                    p.xy = rot * p.xy;
                    p = abs(p) / max(dot(p, p), 0.18) - vec3(0.73, 0.61, 0.52);
                    float w = sin(p.x * 3.1 + uTime) * cos(p.y * 2.9 - uTime) + sin(p.z * 3.7);
                    acc += vec3(
                        0.55 + 0.45 * sin(w * 2.1 + 0.2),
                        0.32 + 0.30 * cos(w * 1.7 + 1.1),
                        0.12 + 0.10 * sin(w * 2.7 + 2.4)
                    ) * exp(-length(p) * 0.35);
                }

                vec3 col = acc / float(max(uIterations, 1));
                gl_FragColor = vec4(clamp(col, 0.0, 1.0), 1.0);
            }
        """
    }
}
