// Gouraud-lit, textured picture: the light is computed per vertex and only shades the picture lightly.
uniform mat4 uMVPMatrix;
uniform mat4 normalMatrix;
uniform vec4 lightColor;
uniform vec4 lightPos;
uniform vec3 eyePos;
uniform vec3 matAmbient;
uniform vec3 matDiffuse;
uniform vec3 matSpecular;
uniform float matShininess;

attribute vec4 aPosition;
attribute vec2 aTextureCoord;
attribute vec3 aNormal;

varying vec2 vTextureCoord;
varying vec4 vLight;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = aTextureCoord;
    vec3 normal = normalize((normalMatrix * vec4(aNormal, 0.0)).xyz);
    vec3 lightDir = normalize(lightPos.xyz);
    float diffuse = max(dot(normal, lightDir), 0.0);
    vec3 eyeDir = normalize(eyePos - gl_Position.xyz);
    float specular = pow(max(dot(reflect(-lightDir, normal), eyeDir), 0.0), matShininess);
    vec3 light = matAmbient + matDiffuse * diffuse + matSpecular * specular;
    vLight = lightColor * (0.8 + 0.2 * clamp(dot(light, vec3(1.0 / 3.0)), 0.0, 1.0));
}
