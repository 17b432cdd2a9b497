precision mediump float;

uniform sampler2D sTexture;

varying vec2 vTextureCoord;
varying vec4 vLight;

void main() {
    gl_FragColor = vec4(texture2D(sTexture, vTextureCoord).rgb * vLight.rgb, 1.0);
}
