# Unzips each AAR into target/aar/NAME and its classes.jar (and libs/*.jar) into target/classes
set -e
mkdir -p target/aar target/classes
for f in target/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=target/aar/$n
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d target/classes
  done
done
rm -rf target/classes/META-INF
