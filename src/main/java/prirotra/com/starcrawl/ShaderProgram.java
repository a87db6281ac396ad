/*
 * Compiles a vertex and a fragment shader from source, links them into one program and exposes its
 * id through getId. A compile failure throws a RuntimeException carrying the info log after
 * deleting each shader object created so far.
 */
package prirotra.com.starcrawl;

import android.opengl.GLES20;

//just a wrapper around a program
public class ShaderProgram {
    private int id;
    //might as well load the shaders here :/
    public ShaderProgram(String vertexSource,String fragmentSource){
        int vertexShaderId = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertexShaderId, vertexSource);
        GLES20.glCompileShader(vertexShaderId);
        checkCompile(vertexShaderId);
        int fragmentShaderId = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fragmentShaderId, fragmentSource);
        GLES20.glCompileShader(fragmentShaderId);
        try {
            checkCompile(fragmentShaderId);
        } catch (RuntimeException e) {
            // checkCompile has already deleted the failed fragment shader, so only the vertex
            // shader remains to release before rethrowing.
            GLES20.glDeleteShader(vertexShaderId);
            throw e;
        }

        id=GLES20.glCreateProgram();
        GLES20.glAttachShader(id,vertexShaderId);
        GLES20.glAttachShader(id, fragmentShaderId);
        GLES20.glLinkProgram(id);
        // Attached shaders stay alive until the program is deleted, so this only lets GL free them
        // with it.
        GLES20.glDeleteShader(vertexShaderId);
        GLES20.glDeleteShader(fragmentShaderId);
    }
    /**
     * On failure this deletes the shader itself, so callers clean up only other objects.
     */
    private void checkCompile(int shaderId){
        int status[]=new int[1];
        GLES20.glGetShaderiv(shaderId,GLES20.GL_COMPILE_STATUS,status,0);
        if(status[0]==0){
            String info = GLES20.glGetShaderInfoLog(shaderId);
            GLES20.glDeleteShader(shaderId);
            throw  new RuntimeException("Failed to compile shader: "+info);
        }
    }
    public int getId(){
        return id;
    }
}
